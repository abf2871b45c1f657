/*
 * Checks the two sources of connected clients: soft-AP client listings, where only full MAC lines
 * count, and ARP table rows, filtered by device prefix and completeness.
 */
package dev.trei.hotspot.control

import org.junit.Assert.assertEquals
import org.junit.Test

class ClientParsingTest {
    @Test
    fun softApClientsKeepsOnlyMacLines() {
        // The header, the five-group address, the address with a non-hex digit and the blank line
        // are dropped. The kept MAC is trimmed but keeps its case, and has no IP.
        val clients = ClientParsing.fromSoftApClients(
            listOf("Clients:", "  AA:bb:cc:dd:ee:01 ", "aa:bb:cc:dd:ee", "aa:bb:cc:dd:ee:0g", ""),
        )
        assertEquals(listOf(HotspotClient("AA:bb:cc:dd:ee:01", null)), clients)
    }

    @Test
    fun arpSkipsHeaderIncompleteRowsOtherDevicesAndShortRows() {
        val arp = listOf(
            "IP address       HW type     Flags       HW address            Mask     Device",
            "192.168.43.10    0x1         0x2         aa:bb:cc:dd:ee:01     *        wlan1",
            "192.168.43.11    0x1         0x0         00:00:00:00:00:00     *        wlan1",
            "10.0.0.2         0x1         0x2         aa:bb:cc:dd:ee:02     *        rmnet0",
            "192.168.43.12    0x1         0x2         aa:bb:cc:dd:ee:03",
        )
        // Only the first row survives: the second has flags 0x0, the third is on rmnet0, which
        // lacks the wlan prefix, and the fourth has no device column.
        assertEquals(listOf(HotspotClient("aa:bb:cc:dd:ee:01", "192.168.43.10")), ClientParsing.fromArp(arp, "wlan"))
        assertEquals(emptyList<HotspotClient>(), ClientParsing.fromArp(emptyList(), "wlan"))
    }
}
