package dev.trei.hotspot.control

/** Pure, side-effect-free parsing of client-listing command output. */
object ClientParsing {

    /**
     * Exactly six colon-separated hex pairs in either case. Lines must already be trimmed.
     */
    private val MAC = Regex("""^([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}$""")

    /**
     * `cmd wifi softap-clients` output: every trimmed line that is a MAC address becomes a client
     * with macAddress = the line, ipAddress = null. Returns an empty list for unparseable/empty
     * output.
     */
    fun fromSoftApClients(lines: List<String>): List<HotspotClient> =
        lines.map { it.trim() }
            .filter { MAC.matches(it) }
            .map { HotspotClient(macAddress = it, ipAddress = null) }

    /**
     * Parses `/proc/net/arp` (columns: IP, HW type, Flags, HW addr, Mask, Device), skipping the
     * header row. The device column is matched by PREFIX. Rows with fewer than six columns or
     * flags `0x0` are skipped — returns whatever parsed cleanly (possibly empty).
     */
    fun fromArp(lines: List<String>, apInterfacePrefix: String): List<HotspotClient> {
        // drop(1) assumes the first line is the header, so empty input gives an empty list.
        // Because the device is matched by prefix, "wlan" also accepts wlan1, wlan2 and so on.
        return lines.drop(1)
            .map { it.trim().split(Regex("\\s+")) }
            .filter { cols ->
                cols.size >= 6 &&
                    cols[5].startsWith(apInterfacePrefix) &&
                    cols[2] != "0x0"
            }
            .map { cols -> HotspotClient(macAddress = cols[3], ipAddress = cols[0]) }
    }
}
