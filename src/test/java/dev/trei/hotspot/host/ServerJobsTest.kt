/*
 * Runs the app's network jobs against StandInServer, which serves files from a temporary folder
 * and writes what it receives to log files there. The cases cover the runtime config fetch and its
 * cache, and the update screen reading the version manifest. They also cover ordered delivery of
 * analytics events, and which issue reports get posted and how their messages are redacted.
 */
package dev.trei.hotspot.host

import android.app.Application
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.trei.hotspot.analytics.UnifiedAnalyticsTracker
import dev.trei.hotspot.config.HotspotRuntimeConfigService
import dev.trei.hotspot.config.SharedPreferencesHotspotConfigCache
import dev.trei.hotspot.reporting.HotspotIssueReporter
import dev.trei.hotspot.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The app's network jobs, against the server stand-in (stubs/host/StandInServer). */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun serve() {
        // The server serves from this test's temporary folder, which JUnit creates fresh for each
        // test, so files never carry over between tests.
        StandInServer.dir = folder.root
        StandInServer.start()
    }

    /**
     * Writes hotspot/version.json with build 5000, a version name and an apk url; extra is spliced
     * in before the closing brace and must start with a comma.
     */
    private fun manifest(extra: String = "") = File(folder.root, "hotspot").apply { mkdirs() }.resolve("version.json")
        .writeText("""{"versionCode": 5000, "versionName": "2026.12.01", "url": "https://updates.example/hotspot/app.apk"$extra}""")

    @Test
    fun runtimeConfigIsFetchedOverHttpsAndCached() {
        manifest(""", "killSwitch": true, "maintenanceMessage": "retired"""")
        val config = HotspotRuntimeConfigService(cache = SharedPreferencesHotspotConfigCache(app)).fetch()
        assertTrue(config.killSwitch)
        assertEquals(5000, config.latestVersionCode)
        File(folder.root, "hotspot/version.json").delete()
        // With the file gone, the second fetch gets nothing from the server, and the message from
        // the first fetch, taken from maintenanceMessage, comes back from the cache.
        assertEquals("retired", HotspotRuntimeConfigService(cache = SharedPreferencesHotspotConfigCache(app)).fetch().message)
    }

    @Test
    fun updateScreenOffersTheNewerBuild() {
        manifest(""", "notes": "faster watchdog"""")
        val scenario = ActivityScenario.launch(HomeActivity::class.java)
        // The activity must pass the startup and root gates before the dashboard shows its update
        // entry.
        Phone.waitUntil { Phone.shows("check for updates") }
        Phone.tap("check for updates")
        // Build 5000 is offered as available, with its version name and notes shown.
        Phone.waitUntil { Phone.shows("available  v2026.12.01 (build 5000)") }
        assertTrue(Phone.shows("notes: faster watchdog"))
        Phone.close(scenario)
    }

    @Test
    fun analyticsEventsAreDeliveredInOrder() {
        // The dispatcher runs each job inline, so each event is written before its track call
        // returns.
        val tracker = UnifiedAnalyticsTracker(dispatcher = { it() })
        tracker.trackSettingsOpened(app)
        tracker.trackStartupBlocked(app, "maintenance")
        val events = File(folder.root, "track.log").readLines().map { org.json.JSONObject(it) }
            .filter { it.getString("eventName") != "app_open" }
        assertEquals(listOf("settings_opened", "startup_blocked"), events.map { it.getString("eventName") })
        // The blocked message is sent as the reason property.
        assertEquals("maintenance", events[1].getJSONObject("properties").getString("reason"))
    }

    @Test
    fun issueReportsArePostedExceptFilteredUpdateFailures() {
        HotspotIssueReporter.reportNonFatal("update.install_failure", IllegalStateException("Install error(-9)"))
        // The install failure is filtered out, so only the fatal report appears; its message is
        // replaced with a placeholder, and the original text never reaches the log.
        HotspotIssueReporter.reportFatal("uncaught.main", IllegalStateException("boom"))
        // The fatal report is posted before reportFatal returns, as the process ends right after.
        val log = File(folder.root, "client-issues.log")
        val reports = log.readLines().map { org.json.JSONObject(it) }
        assertEquals(listOf("uncaught.main"), reports.map { it.getString("context") })
        assertEquals("[redacted]", reports[0].getString("message"))
        assertFalse(log.readText().contains("boom"))
    }
}
