/*
 * Starts and stops a hotspot through RootHotspotController with the libsu shell. It checks what
 * StatsCollector reads from the device folder named by HOTSPOT_DEVICE_DIR and what listClients
 * returns. Both tests wipe that folder first, so no state from an earlier test reaches them.
 */
package dev.trei.hotspot.telemetry

import androidx.test.core.app.ApplicationProvider
import dev.trei.hotspot.control.ApBand
import dev.trei.hotspot.control.HotspotConfig
import dev.trei.hotspot.control.LibSuShellRunner
import dev.trei.hotspot.control.RootHotspotController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Runs against the device stand-in (stubs/device), whose soft-AP interface is this machine's lo. */
@RunWith(RobolectricTestRunner::class)
class StatsCollectorTest {
    private val shell = LibSuShellRunner()
    private val controller = RootHotspotController(shell)
    private val collector = StatsCollector(ApplicationProvider.getApplicationContext())

    @Test
    fun readsTheApLinkWhileUpAndClearsItWhenDown() {
        File(System.getenv("HOTSPOT_DEVICE_DIR")).deleteRecursively()
        controller.startHotspot(HotspotConfig("Stats AP", "secret123", ApBand.BAND_5GHZ)).getOrThrow()
        val up = collector.collect(shell, clients = 2, cellTech = CellTech.NR, nowMs = 10_000)
        assertEquals(listOf("lo", "127.0.0.1", "5180", "36", "5G NR"), listOf(up.apInterface, up.apIp, "${up.frequencyMhz}", "${up.channel}", up.cellTech))
        assertEquals(0L, up.apUptimeMs)
        // Uptime counts from the first collect that saw the link up: 85,000 − 10,000 = 75,000 ms.
        assertEquals(75_000L, collector.collect(shell, 2, CellTech.NR, nowMs = 85_000).apUptimeMs)

        controller.stopHotspot().getOrThrow()
        val down = collector.collect(shell, clients = 0, cellTech = CellTech.LTE, nowMs = 90_000)
        // After the stop, the IP reads as a dash and uptime and speed fall to zero, yet the
        // history holds three entries after the three collect calls so far.
        assertEquals(listOf("—", 0L, 0L, 3), listOf(down.apIp, down.apUptimeMs, down.downBps, down.history.size))
    }

    @Test
    fun listsTheClientsOfTheRunningAp() {
        val device = File(System.getenv("HOTSPOT_DEVICE_DIR")).apply { deleteRecursively(); mkdirs() }
        // listClients reports the MACs written to this clients file, in file order.
        File(device, "clients").writeText("aa:bb:cc:dd:ee:01\naa:bb:cc:dd:ee:02\n")
        controller.startHotspot(HotspotConfig("Stats AP", "secret123", ApBand.BAND_2GHZ)).getOrThrow()
        assertEquals(listOf("aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02"), controller.listClients().map { it.macAddress })
    }
}
