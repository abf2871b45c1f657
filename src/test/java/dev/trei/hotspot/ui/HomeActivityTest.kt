/*
 * Drives HomeActivity end to end on Robolectric through Phone, which reads and taps the Compose
 * screen by its text. It checks the effects in HotspotSettings, shared preferences, started
 * intents and the device folder. Each test starts from a stopped status bus, no stats, a wiped
 * device folder and default prefs. Launched scenarios are gathered so that close can shut each one
 * down through Phone.close after the test.
 */
package dev.trei.hotspot.ui

import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.trei.hotspot.control.ApBand
import dev.trei.hotspot.data.HotspotPrefs
import dev.trei.hotspot.data.HotspotSettings
import dev.trei.hotspot.engine.HotspotStatus
import dev.trei.hotspot.host.Phone
import dev.trei.hotspot.host.ServiceHost
import dev.trei.hotspot.notifications.HotspotNotifications
import dev.trei.hotspot.service.HotspotStatusBus
import dev.trei.hotspot.telemetry.SystemStats
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val settings get() = HotspotSettings(app)
    private val device = File(System.getenv("HOTSPOT_DEVICE_DIR"))

    @Before
    fun reset() {
        // HotspotStatusBus is reached statically and so is shared by every test, hence it goes
        // back to Stopped with no stats before each one.
        HotspotStatusBus.status.value = HotspotStatus.Stopped
        HotspotStatusBus.stats.value = null
        device.deleteRecursively()
        save { HotspotPrefs.DEFAULT }
    }

    /**
     * Blocks until the settings write completes, so a launch that follows sees the new prefs.
     */
    private fun save(transform: (HotspotPrefs) -> HotspotPrefs) = runBlocking { settings.update(transform) }
    private fun prefs() = runBlocking { settings.prefs.first() }
    /**
     * Seeds the last good manifest in the runtime config prefs with commit, so it is on disk
     * before the activity launches.
     */
    private fun cacheManifest(json: String) = app.getSharedPreferences("hotspot_runtime_config", Context.MODE_PRIVATE)
        .edit().putString("last_good_manifest", json).commit()

    private val scenarios = mutableListOf<ActivityScenario<HomeActivity>>()
    private fun launch() = ActivityScenario.launch(HomeActivity::class.java).also { scenarios += it }

    @After
    fun close() = scenarios.forEach(Phone::close)
    private fun waitFor(text: String) = Phone.waitUntil { Phone.shows(text) }

    @Test
    fun blockedStartupShowsTheConfigMessage() {
        // A cached manifest in maintenance mode blocks the dashboard: its message is shown and no
        // start control is.
        cacheManifest("""{"versionCode":1,"versionName":"1","url":"u","maintenanceMode":true,"maintenanceMessage":"down for upgrade"}""")
        launch()
        waitFor("down for upgrade")
        assertFalse(Phone.shows("start hotspot"))
    }

    @Test
    fun rootGateAsksAgain() {
        device.mkdirs()
        // While a root-denied file sits in the device folder, root is refused; removing it lets
        // the next request succeed.
        File(device, "root-denied").createNewFile()
        launch()
        waitFor("superuser access denied")
        File(device, "root-denied").delete()
        Phone.tap("request superuser")
        waitFor("start hotspot")
    }

    @Test
    fun dashboardStartsAndStopsTheHotspot() {
        save { it.copy(enabled = false, ssid = "Van AP", band = ApBand.BAND_2GHZ) }
        launch()
        waitFor("start hotspot")
        Phone.tap("start hotspot")
        waitFor("active (running)")
        assertTrue(prefs().enabled)
        // Starting writes the SSID under softap/ssid in the device folder; stopping removes
        // softap, as checked below.
        assertEquals("Van AP", File(device, "softap/ssid").readText().trim())
        waitFor("2.4 GHz · ch 6 · 2437 MHz")

        Phone.tap("stop hotspot")
        waitFor("inactive (stopped)")
        // ServiceHost drops the service only after it has stopped itself, so prefs and the device
        // folder are read once that has happened.
        Phone.waitUntil { ServiceHost.service == null }
        assertFalse(prefs().enabled)
        assertFalse(File(device, "softap").exists())
    }

    @Test
    fun settingsAreSavedAndApplied() {
        val scenario = launch()
        waitFor("settings")
        // tap takes the last control whose text contains its argument, so the leading '>' singles
        // out the settings button.
        Phone.tap("> settings")
        waitFor("landscape")
        Phone.tap("landscape")
        Phone.waitUntil { !prefs().landscape }
        // Gives the activity time to apply the saved pref to its requested orientation.
        Phone.run(100)
        scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, it.requestedOrientation) }
        // The first text field on the settings screen feeds the SSID, as the wait confirms.
        Phone.type(0, "Roadside AP")
        Phone.waitUntil { prefs().ssid == "Roadside AP" }

        Phone.tap("privacy")
        // Robolectric records started activities rather than running them; nextStartedActivity
        // returns the one the tap launched.
        assertEquals(HotspotLegalLinks.PRIVACY_URL, shadowOf(app).nextStartedActivity.dataString)
        Phone.tap("notification settings")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        Phone.tap("save & back")
        waitFor("start hotspot")
    }

    @Test
    fun kioskPinsTheAppAndOnlyTheRightPinUnlocks() {
        save { it.copy(kioskPin = "2468") }
        val scenario = launch()
        waitFor("settings")
        Phone.tap("> settings")
        Phone.tap("kiosk lock")
        Phone.waitUntil { prefs().kioskEnabled }
        Phone.run(100)
        // The activity shadow reports whether lock task mode is in force.
        scenario.onActivity { assertTrue(shadowOf(it).isLockTask) }

        Phone.tap("exit kiosk (pin)")
        waitFor("unlock")
        Phone.type(0, "1111")
        Phone.tap("> unlock")
        waitFor("incorrect pin")
        assertTrue(prefs().kioskEnabled)
        Phone.type(0, "2468")
        Phone.tap("> unlock")
        Phone.waitUntil { !prefs().kioskEnabled }
        Phone.run(100)
        scenario.onActivity { assertFalse(shadowOf(it).isLockTask) }
        waitFor("kiosk lock")
    }

    @Test
    fun failedUpdateCheckOffersRetry() {
        launch()
        waitFor("check for updates")
        Phone.tap("check for updates")
        waitFor("update check failed")
        Phone.tap("Retry")
        // Retry runs the check again, and it fails the same way.
        waitFor("update check failed")
        Phone.tap("back")
        waitFor("start hotspot")
    }

    @Test
    fun reviewPromptIsShownOnceOnTheRunningDashboard() {
        cacheManifest("""{"versionCode":1,"versionName":"1","url":"u","reviewEnabled":true,"reviewMinLaunches":1}""")
        app.getSharedPreferences("hotspot_review", Context.MODE_PRIVATE).edit()
            .putLong("last_success_at", System.currentTimeMillis() - 60_000).commit()
        HotspotStatusBus.status.value = HotspotStatus.Running(emptyList(), 0)
        launch()
        waitFor("Enjoying Hotspot Station?")
        Phone.tap("Send feedback")
        assertEquals(HotspotLegalLinks.REVIEW_FEEDBACK_URL, shadowOf(app).nextStartedActivity.dataString)
        Phone.run(100)
        assertFalse(Phone.shows("Enjoying Hotspot Station?"))
        // Answering stamps last_asked_at, so the prompt stays away after later status changes.
        assertTrue(app.getSharedPreferences("hotspot_review", Context.MODE_PRIVATE).getLong("last_asked_at", 0) > 0)

        HotspotStatusBus.status.value = HotspotStatus.Running(emptyList(), 5_000)
        Phone.run(100)
        assertFalse(Phone.shows("Enjoying Hotspot Station?"))
    }

    @Test
    fun notificationPermissionIsAskedOnce() {
        launch().onActivity {
            assertEquals(HotspotNotifications.PERMISSION, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        assertTrue(HotspotNotifications.wasAsked(app))
        // HotspotNotifications records the first request, so a second launch asks for nothing.
        launch().onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }

    @Test
    fun dashboardDrawsTheSpeedGraphOnceStatsArrive() {
        launch()
        waitFor("collecting telemetry")
        // Of the history samples 0, 3,000 and 1,500, the peak of 3,000 is shown as 3 KB/s.
        HotspotStatusBus.stats.value = SystemStats(
            "LTE", "wlan1", "192.168.43.1", 5180, 36, 1, 2_000, 1_000, 10, 20, 80, false, 0, 0, "phone", "15",
            history = listOf(0, 3_000, 1_500),
        )
        waitFor("throughput")
        assertTrue(Phone.shows("peak 3 KB/s"))
    }
}
