/*
 * Holds one immutable snapshot of the hotspot configuration, with a computed reset interval and a
 * DEFAULT instance that HotspotSettings falls back to for each absent stored value.
 */
package dev.trei.hotspot.data

import dev.trei.hotspot.control.ApBand
import dev.trei.hotspot.control.NetworkMode

/**
 * Each field has its own key in HotspotSettings, so a new field also needs a line in both update
 * and read.
 */
data class HotspotPrefs(
    val enabled: Boolean,
    val ssid: String,
    val password: String,
    val band: ApBand,
    val autoStart: Boolean,
    val periodicResetEnabled: Boolean,
    val resetIntervalMs: Long,
    val dataCapBytes: Long,
    val networkMode: NetworkMode,
    val kioskEnabled: Boolean,
    val kioskPin: String,
    val landscape: Boolean,
) {
    /** 0 when the periodic reset is off, regardless of the configured interval. */
    fun effectiveResetIntervalMs(): Long =
        if (periodicResetEnabled) resetIntervalMs else 0L

    companion object {
        /**
         * An empty store reads as exactly this; resetIntervalMs works out to 60 × 60 × 1000 =
         * 3,600,000 ms, one hour.
         */
        val DEFAULT = HotspotPrefs(
            enabled = true,
            ssid = "Hotspot Station",
            password = "changeme123",
            band = ApBand.BAND_5GHZ,
            autoStart = true,
            periodicResetEnabled = true,
            resetIntervalMs = 60L * 60 * 1000,
            dataCapBytes = 0L,
            networkMode = NetworkMode.NR_PREFERRED,
            kioskEnabled = false,
            kioskPin = "",
            landscape = true,
        )
    }
}
