/*
 * Soft-AP settings, passed as separate start-softap tokens with WPA2 security.
 */
package dev.trei.hotspot.control

data class HotspotConfig(
    val ssid: String,
    val password: String,
    val band: ApBand,
)
