/*
 * Sets up process-wide services at app start: the fatal reporter is installed first, then
 * analytics and shell setup each run in their own labelled runSafely block.
 */
package dev.trei.hotspot

import android.app.Application
import com.topjohnwu.superuser.Shell
import dev.trei.hotspot.analytics.UnifiedAnalyticsTracker
import dev.trei.hotspot.reporting.HotspotIssueReporter

class HotspotApp : Application() {
    override fun onCreate() {
        super.onCreate()
        HotspotIssueReporter.installFatalReporter()
        HotspotIssueReporter.runSafely("startup.analytics") {
            UnifiedAnalyticsTracker().trackAppOpen(this)
        }
        HotspotIssueReporter.runSafely("startup.shell_builder") {
            Shell.enableVerboseLogging = false
            // Only shells built after this call use these settings, so it runs at process start.
            Shell.setDefaultBuilder(
                Shell.Builder.create()
                    .setFlags(2)
                    .setTimeout(10)
            )
        }
    }
}
