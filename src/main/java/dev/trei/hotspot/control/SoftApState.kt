package dev.trei.hotspot.control

/**
 * Whether the hotspot is up, read from `dumpsys wifi` output: any line containing the tethered
 * soft-AP role means enabled.
 */
object SoftApState {

    /**
     * Substring match: any line in the dump that mentions this role counts.
     */
    private const val ACTIVE_ROLE = "ROLE_SOFTAP_TETHERED"

    fun isEnabled(dumpsysWifiLines: List<String>): Boolean =
        dumpsysWifiLines.any { ACTIVE_ROLE in it }
}
