/*
 * Pins HotspotReviewPolicy with a config of three launches, a 120-day cooldown after an ask and
 * seven quiet days after a negative event. isDue needs every condition, while mayAskHere needs a
 * running, unlocked dashboard that has not been asked yet.
 */
package dev.trei.hotspot.review

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HotspotReviewPolicyTest {
    private val day = 86_400_000L
    private val now = 1_000 * day
    private val config = HotspotReviewConfig(enabled = true, minLaunches = 3, cooldownDays = 120, negativeQuietDays = 7)
    /**
     * Signals that just meet every rule: three launches and a success one day ago, with nothing
     * negative and no earlier ask.
     */
    private val ready = HotspotReviewSignals(launches = 3, lastSuccessAtMillis = now - day)

    @Test
    fun dueOnlyWhenEnabledLaunchedEnoughSucceededAndQuiet() {
        assertTrue(HotspotReviewPolicy.isDue(config, ready, now))
        assertFalse(HotspotReviewPolicy.isDue(config.copy(enabled = false), ready, now))
        assertFalse(HotspotReviewPolicy.isDue(config, ready.copy(launches = 2), now))
        // A zero success time counts as no success, so the prompt is not due.
        assertFalse(HotspotReviewPolicy.isDue(config, ready.copy(lastSuccessAtMillis = 0), now))
        // Six days after a negative event is inside the seven-day quiet window; exactly seven days
        // passes, so the bound is inclusive.
        assertFalse(HotspotReviewPolicy.isDue(config, ready.copy(lastNegativeAtMillis = now - 6 * day), now))
        assertTrue(HotspotReviewPolicy.isDue(config, ready.copy(lastNegativeAtMillis = now - 7 * day), now))
        // 119 days after an ask is still inside the 120-day cooldown.
        assertFalse(HotspotReviewPolicy.isDue(config, ready.copy(lastAskedAtMillis = now - 119 * day), now))
        // An event dated in the future (clock set back) still blocks.
        assertFalse(HotspotReviewPolicy.isDue(config, ready.copy(lastAskedAtMillis = now + day), now))
    }

    @Test
    fun mayAskOnlyOnARunningUnlockedDashboardNotYetAsked() {
        assertTrue(HotspotReviewPolicy.mayAskHere("dashboard", running = true, kiosk = false, alreadyAsked = false))
        assertFalse(HotspotReviewPolicy.mayAskHere("settings", running = true, kiosk = false, alreadyAsked = false))
        assertFalse(HotspotReviewPolicy.mayAskHere("dashboard", running = false, kiosk = false, alreadyAsked = false))
        assertFalse(HotspotReviewPolicy.mayAskHere("dashboard", running = true, kiosk = true, alreadyAsked = false))
        assertFalse(HotspotReviewPolicy.mayAskHere("dashboard", running = true, kiosk = false, alreadyAsked = true))
    }
}
