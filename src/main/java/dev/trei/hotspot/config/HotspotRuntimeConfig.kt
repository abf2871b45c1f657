/*
 * Holds the versions and flags taken from the manifest and decides which startup gate applies.
 */
package dev.trei.hotspot.config

import dev.trei.hotspot.review.HotspotReviewConfig

data class HotspotRuntimeConfig(
    val minimumSupportedVersionCode: Int = 0,
    val latestVersionCode: Int = 0,
    val forceUpdate: Boolean = false,
    val maintenanceMode: Boolean = false,
    val killSwitch: Boolean = false,
    val message: String = "",
    val review: HotspotReviewConfig = HotspotReviewConfig(),
) {
    /**
     * Checks run in order, so maintenance beats the kill switch, which beats a forced update. With
     * forceUpdate and minimum 120, version 118 is blocked and 120 is allowed.
     */
    fun startupGate(currentVersionCode: Int): HotspotStartupGate = when {
        maintenanceMode -> HotspotStartupGate.Maintenance
        killSwitch -> HotspotStartupGate.Killed
        forceUpdate && currentVersionCode < minimumSupportedVersionCode -> HotspotStartupGate.ForceUpdate
        else -> HotspotStartupGate.Allow
    }
}
