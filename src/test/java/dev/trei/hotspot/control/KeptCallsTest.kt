/*
 * Exercises calls that no screen makes: writing the preferred network mode through
 * RootHotspotController and reading it back as band-lock support, the root-controls switch on
 * LibSuShellRunner, the data-cap thresholds and the capped backoff delays.
 */
package dev.trei.hotspot.control

import dev.trei.hotspot.engine.BackoffSchedule
import dev.trei.hotspot.telemetry.DataUsage
import dev.trei.hotspot.telemetry.UsageState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Calls that no screen makes yet, kept for a caller: each works when called. */
@RunWith(RobolectricTestRunner::class)
class KeptCallsTest {
    @Test
    fun preferredNetworkModeIsWrittenAndThenReadAsBandLockSupport() {
        // Clears the directory named by HOTSPOT_DEVICE_DIR, so the network-mode setting starts
        // unset.
        File(System.getenv("HOTSPOT_DEVICE_DIR")).deleteRecursively()
        val shell = LibSuShellRunner()
        assertFalse(BandLockCapability(shell).isSupported()) // the device stand-in reads "null" when unset
        assertTrue(RootHotspotController(shell).setPreferredNetworkMode(NetworkMode.NR_ONLY).isSuccess)
        // Reads the written mode back through the same shell.
        assertEquals(listOf("23"), shell.exec("settings", "get", "global", "preferred_network_mode").stdout)
        assertTrue(BandLockCapability(shell).isSupported())
        // With root controls disabled, the runner fails even a plain command.
        assertFalse(LibSuShellRunner(rootControlsEnabled = false).exec("id").isSuccess)
    }

    @Test
    fun dataCapAndBackoffRules() {
        // Thresholds as these cases pin them: a zero cap gives UNDER, 899 of 1000 is UNDER, 900 of
        // 1000 is NEAR and 1000 of 1000 is OVER.
        assertEquals(
            listOf(UsageState.UNDER, UsageState.UNDER, UsageState.NEAR, UsageState.OVER),
            listOf(DataUsage.evaluate(5, 0), DataUsage.evaluate(899, 1000), DataUsage.evaluate(900, 1000), DataUsage.evaluate(1000, 1000)),
        )
        val backoff = BackoffSchedule(baseMs = 500, maxMs = 30_000)
        // The delay doubles per attempt from the base and is capped. Attempt 0 is 500 and attempt
        // 3 is 500 × 8 = 4000. Attempt 6 would be 32000 and is clamped to 30000, as is attempt 99.
        assertEquals(listOf(500L, 4_000L, 30_000L, 30_000L), listOf(0, 3, 6, 99).map(backoff::delayFor))
    }
}
