/*
 * Checks HotspotStartupGateController at build 39 against combinations of config flags: which ones
 * block, which message is shown, and the order in which the gates are checked.
 */
package dev.trei.hotspot.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HotspotStartupGateControllerTest {
    private val controller = HotspotStartupGateController(currentVersionCode = 39)

    /**
     * Runs the gate and checks that the callbacks agree with the result: true means onBlocked ran
     * and onAllowed did not, false the reverse. Returns the result with any blocked message.
     */
    private fun run(config: HotspotRuntimeConfig): Pair<Boolean, String?> {
        var blocked: String? = null
        var allowed = false
        val result = controller.runIfAllowed(config, onBlocked = { blocked = it }, onAllowed = { allowed = true })
        assertEquals(result, blocked != null)
        assertEquals(!result, allowed)
        return result to blocked
    }

    @Test
    fun allowsUnlessMaintenanceKillSwitchOrRequiredUpdateBelowMinimum() {
        assertEquals(false to null, run(HotspotRuntimeConfig()))
        // An update flag alone does not block a build at or above the minimum.
        assertFalse(run(HotspotRuntimeConfig(forceUpdate = true, minimumSupportedVersionCode = 39)).first)
        // A minimum above the build blocks only together with forceUpdate: a minimum of 40 alone
        // passes, while forceUpdate with 40 blocks because 39 is below 40.
        assertFalse(run(HotspotRuntimeConfig(minimumSupportedVersionCode = 40)).first)
        assertTrue(run(HotspotRuntimeConfig(forceUpdate = true, minimumSupportedVersionCode = 40)).first)
        assertTrue(run(HotspotRuntimeConfig(killSwitch = true)).first)
    }

    @Test
    fun blockedMessageIsTheConfigsOrTheDefault() {
        assertEquals("back soon", run(HotspotRuntimeConfig(maintenanceMode = true, message = "back soon")).second)
        // A blank message falls back to the default text.
        assertEquals(
            "Hotspot Station is temporarily unavailable.",
            run(HotspotRuntimeConfig(killSwitch = true, message = " ")).second,
        )
    }

    @Test
    fun maintenanceComesBeforeTheOtherGates() {
        // With every blocking flag set, Maintenance is reported; clearing it exposes Killed as the
        // next gate.
        val config = HotspotRuntimeConfig(maintenanceMode = true, killSwitch = true, forceUpdate = true, minimumSupportedVersionCode = 99)
        assertEquals(HotspotStartupGate.Maintenance, config.startupGate(39))
        assertEquals(HotspotStartupGate.Killed, config.copy(maintenanceMode = false).startupGate(39))
    }
}
