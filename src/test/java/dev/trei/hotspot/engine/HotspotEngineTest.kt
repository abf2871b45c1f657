/*
 * Runs HotspotEngine ticks against a scripted shell whose soft-AP goes up on start-softap and down
 * on stop-softap, with a clock the tests move by hand. The cases check that a down AP is restarted
 * and uptime counts from the restart, and that an AP already up counts from engine creation. They
 * also check that the scheduled reset stops the AP, cycles data and starts it again at exactly the
 * interval, and that a failed start publishes the shell's stderr as an error status.
 */
package dev.trei.hotspot.engine

import dev.trei.hotspot.control.ApBand
import dev.trei.hotspot.control.HotspotClient
import dev.trei.hotspot.control.HotspotCommands
import dev.trei.hotspot.control.HotspotConfig
import dev.trei.hotspot.control.RootHotspotController
import dev.trei.hotspot.control.ShellResult
import dev.trei.hotspot.control.ShellRunner
import dev.trei.hotspot.control.SoftApState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HotspotEngineTest {
    /** A phone whose soft-AP goes up and down with the commands, with one client attached. */
    private class Phone : ShellRunner {
        val log = mutableListOf<String>()
        var apUp = false
        override fun exec(vararg commands: String): ShellResult {
            log += commands.joinToString(" ")
            // Only the first three words decide the AP state, so start-softap with any SSID or
            // band arguments raises it.
            when (commands.take(3).joinToString(" ")) {
                "cmd wifi start-softap" -> apUp = true
                "cmd wifi stop-softap" -> apUp = false
            }
            // dumpsys wifi reports the tethered soft-AP role and softap-clients lists one client
            // only while the AP is up; every other command succeeds with no output.
            val out = when {
                commands.joinToString(" ") == "dumpsys wifi" && apUp -> listOf("role=ROLE_SOFTAP_TETHERED")
                commands.joinToString(" ") == "cmd wifi softap-clients" && apUp -> listOf("aa:bb:cc:dd:ee:01")
                else -> emptyList()
            }
            return ShellResult(0, out, emptyList())
        }
    }

    private val phone = Phone()
    private var now = 1_000_000L
    /**
     * Liveness runs the softApState command on the same phone and parses it, so it follows apUp;
     * cycling data only writes a log line.
     */
    private fun engine(resetIntervalMs: Long = 0) = HotspotEngine(
        controller = RootHotspotController(phone),
        clock = { now },
        config = { HotspotConfig("Station", "secret123", ApBand.BAND_5GHZ) },
        resetScheduler = ResetScheduler(resetIntervalMs),
        cycleCellularData = { phone.log += "cycle data" },
        liveness = { SoftApState.isEnabled(phone.exec(*HotspotCommands.softApState().toTypedArray()).stdout) },
    )

    @Test
    fun watchdogStartsTheApWhenItIsDownAndCountsUptimeFromThere() {
        val engine = engine()
        engine.tick()
        assertTrue(phone.log.contains("cmd wifi start-softap Station wpa2 secret123 -b 5"))
        now += 10_000
        phone.apUp = false // the AP dropped
        engine.tick()
        assertEquals(2, phone.log.count { it.startsWith("cmd wifi start-softap") })
        // After the restart at 1,010,000, uptime counts from that tick and is 0; five seconds
        // later it is 5000.
        assertEquals(0L, (engine.status.value as HotspotStatus.Running).uptimeMs)
        now += 5_000
        engine.tick()
        assertEquals(HotspotStatus.Running(listOf(HotspotClient("aa:bb:cc:dd:ee:01", null)), 5_000), engine.status.value)
    }

    @Test
    fun firstTickOnAnApAlreadyUpCountsFromTheEngineStart() {
        phone.apUp = true
        val engine = engine()
        now += 5_000
        engine.tick()
        // The AP was already up, so uptime counts from the engine's creation at 1,000,000, giving
        // 5000 after five seconds.
        assertEquals(5_000L, (engine.status.value as HotspotStatus.Running).uptimeMs)
    }

    @Test
    fun scheduledResetStopsCyclesDataAndStartsWhenDue() {
        phone.apUp = true
        val engine = engine(resetIntervalMs = 3_600_000)
        now += 3_599_999
        engine.tick()
        // One millisecond before the hour, a tick only checks liveness and lists clients.
        assertEquals(listOf("dumpsys wifi", "cmd wifi softap-clients"), phone.log)
        phone.log.clear()
        now += 1
        engine.tick()
        // At exactly 3,600,000 ms the reset runs in this order, and uptime restarts from the new
        // start.
        assertEquals(
            listOf("dumpsys wifi", "cmd wifi stop-softap", "cycle data", "cmd wifi start-softap Station wpa2 secret123 -b 5"),
            phone.log.take(4),
        )
        assertEquals(0L, (engine.status.value as HotspotStatus.Running).uptimeMs)
    }

    @Test
    fun failedStartPublishesTheShellError() {
        val engine = HotspotEngine(
            controller = RootHotspotController { ShellResult(1, emptyList(), listOf("Invalid band")) },
            clock = { now }, config = { HotspotConfig("s", "p", ApBand.BAND_2GHZ) },
            resetScheduler = ResetScheduler(0), cycleCellularData = {}, liveness = { false },
        )
        // Every command fails with stderr Invalid band and liveness is false, so the start fails
        // and that stderr becomes the Error status.
        engine.tick()
        assertEquals(HotspotStatus.Error("Invalid band"), engine.status.value)
    }
}
