/*
 * Builds RootHotspotController on a lambda shell that answers joined command lines from a table
 * and fails everything else with exit 1. It checks the fallback for client lists and the error
 * messages of failed commands.
 */
package dev.trei.hotspot.control

import org.junit.Assert.assertEquals
import org.junit.Test

class RootHotspotControllerTest {
    private fun controller(vararg answers: Pair<String, ShellResult>) = RootHotspotController { args ->
        answers.toMap()[args.joinToString(" ")] ?: ShellResult(1, emptyList(), emptyList())
    }

    @Test
    fun clientsFallBackToTheArpTableWhenSoftApClientsListsNoMac() {
        val arp = listOf("IP address HW type Flags HW address Mask Device", "192.168.43.7 0x1 0x2 aa:bb:cc:dd:ee:07 * wlan2")
        val c = controller(
            "cmd wifi softap-clients" to ShellResult(0, listOf("no clients"), emptyList()),
            "cat /proc/net/arp" to ShellResult(0, arp, emptyList()),
        )
        // softap-clients succeeds but lists no MAC, so the controller reads the ARP table, where
        // the wlan2 row passes the interface filter. With no answers at all both commands fail and
        // the list is empty.
        assertEquals(listOf(HotspotClient("aa:bb:cc:dd:ee:07", "192.168.43.7")), c.listClients())
        assertEquals(emptyList<HotspotClient>(), controller().listClients())
    }

    @Test
    fun commandFailureCarriesStderrOrTheExitCode() {
        val failing = RootHotspotController { ShellResult(2, emptyList(), listOf("a", "b")) }
        // The failure message joins stderr lines with "; "; when stderr is empty it is "exit"
        // followed by the code.
        assertEquals("a; b", failing.stopHotspot().exceptionOrNull()?.message)
        assertEquals("exit 3", RootHotspotController { ShellResult(3, emptyList(), emptyList()) }
            .setPreferredNetworkMode(NetworkMode.NR_ONLY).exceptionOrNull()?.message)
    }
}
