/*
 * Connected client; ipAddress stays null when parsed from softap-clients output.
 */
package dev.trei.hotspot.control

data class HotspotClient(
    val macAddress: String,
    val ipAddress: String?,
)
