package dev.trei.hotspot.control

/** Builds command argument lists — no shell strings, no string interpolation of user input. */
object HotspotCommands {

    /**
     * The SSID and password stay separate tokens, and ShellCommandLine quotes them later, so
     * spaces or quotes survive. Security is always wpa2.
     */
    fun startSoftAp(config: HotspotConfig): List<String> =
        listOf(
            "cmd",
            "wifi",
            "start-softap",
            config.ssid,
            "wpa2",
            config.password,
            "-b",
            config.band.cmdValue,
        )

    fun stopSoftAp(): List<String> = listOf("cmd", "wifi", "stop-softap")

    /**
     * Returns the full dump. SoftApState.isEnabled scans it for the tethered role.
     */
    fun softApState(): List<String> = listOf("dumpsys", "wifi")

    /** Turns off the soft-AP auto-shutdown timeout (`global soft_ap_timeout_enabled` = 0). */
    fun disableSoftApTimeout(): List<String> =
        listOf("settings", "put", "global", "soft_ap_timeout_enabled", "0")

    /** Lists connected Wi-Fi softAP clients via `cmd wifi softap-clients`. */
    fun softApClients(): List<String> = listOf("cmd", "wifi", "softap-clients")

    /**
     * Reads the kernel ARP table (`/proc/net/arp`) — columns: IP, HW type, Flags, HW addr, Mask,
     * Device.
     */
    fun readArpTable(): List<String> = listOf("cat", "/proc/net/arp")

    /**
     * Sets the preferred network mode via the `settings` CLI, using the mode's
     * [NetworkMode.preferredModeValue].
     */
    fun setPreferredNetworkMode(mode: NetworkMode): List<String> =
        listOf(
            "settings",
            "put",
            "global",
            "preferred_network_mode",
            mode.preferredModeValue.toString(),
        )
}
