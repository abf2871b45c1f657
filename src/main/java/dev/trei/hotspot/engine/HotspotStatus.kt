/*
 * Closed set of engine states that the UI receives; a when over HotspotStatus can cover every case
 * without an else branch.
 */
package dev.trei.hotspot.engine

import dev.trei.hotspot.control.HotspotClient

/** Engine state published to the UI. */
sealed interface HotspotStatus {
    data object Stopped : HotspotStatus
    data class Running(
        val clients: List<HotspotClient>,
        val uptimeMs: Long,
    ) : HotspotStatus
    data object Resetting : HotspotStatus
    data class Error(val message: String) : HotspotStatus
}
