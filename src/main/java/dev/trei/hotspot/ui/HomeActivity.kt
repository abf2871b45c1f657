/*
 * Hosts the whole UI as one Compose tree that passes through gates in order. It fetches the
 * runtime config off the main thread and lets the startup gate block or allow it. It then checks
 * root, and shows the appliance screens only once config, root and stored prefs are all known. The
 * appliance keeps the current screen in local state and follows prefs by setting orientation and
 * lock-task mode. It weighs the review prompt whenever the screen or hotspot status changes. Start
 * and stop go through HotspotService, status and stats come back through HotspotStatusBus flows,
 * and each user action is reported to the analytics tracker.
 */
package dev.trei.hotspot.ui

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import dev.trei.hotspot.BuildConfig
import dev.trei.hotspot.analytics.UnifiedAnalyticsTracker
import dev.trei.hotspot.config.HotspotRuntimeConfig
import dev.trei.hotspot.config.HotspotRuntimeConfigService
import dev.trei.hotspot.config.HotspotStartupGateController
import dev.trei.hotspot.config.SharedPreferencesHotspotConfigCache
import dev.trei.hotspot.control.LibSuShellRunner
import dev.trei.hotspot.control.RootCheck
import dev.trei.hotspot.data.HotspotPrefs
import dev.trei.hotspot.data.HotspotSettings
import dev.trei.hotspot.engine.HotspotStatus
import dev.trei.hotspot.notifications.HotspotNotifications
import dev.trei.hotspot.review.HotspotReviewPolicy
import dev.trei.hotspot.review.SharedPreferencesHotspotReviewStore
import dev.trei.hotspot.service.HotspotService
import dev.trei.hotspot.service.HotspotStatusBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's start: startup gate, root gate, then the dashboard and the screens it opens. */
class HomeActivity : ComponentActivity() {

    /**
     * Screens the appliance can show; Back returns from every screen except Dashboard to
     * Dashboard, while the PIN screen's own cancel and unlock return to Settings.
     */
    private enum class Screen { Dashboard, Settings, KioskPin, Update }

    /**
     * Lazy because applicationContext is not usable while the activity is still being constructed,
     * before it is attached.
     */
    private val settings by lazy { HotspotSettings(applicationContext) }
    private val reviewStore by lazy { SharedPreferencesHotspotReviewStore(this) }
    private val analytics = UnifiedAnalyticsTracker()

    /**
     * Must be registered during construction, before the activity is started, as
     * registerForActivityResult requires; the result only feeds analytics.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            analytics.trackNotificationPermissionResult(this, granted)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreation (e.g. the orientation setting) is not a new launch.
        if (savedInstanceState == null) reviewStore.recordLaunch()
        askNotificationsOnce()
        setContent { Home() }
    }

    private fun askNotificationsOnce() {
        val granted = checkSelfPermission(HotspotNotifications.PERMISSION) == PackageManager.PERMISSION_GRANTED
        if (HotspotNotifications.shouldRequestPermission(Build.VERSION.SDK_INT, granted, HotspotNotifications.wasAsked(this))) {
            // The asked flag is written before the request is launched, so it is stored whatever
            // the result turns out to be.
            HotspotNotifications.markAsked(this)
            notificationPermission.launch(HotspotNotifications.PERMISSION)
        }
        // Reported on every creation, whether or not a request was made; a missing
        // NotificationManager counts as disabled because of the == true check.
        val enabled = getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
        analytics.trackNotificationState(this, enabled)
    }

    /**
     * runCatching swallows a failure to start a viewer, such as no app handling the link, so a tap
     * never crashes the activity.
     */
    private fun open(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    @Composable
    private fun Home() {
        // A null config means not yet allowed, and a null rooted means a root check is pending;
        // rootAttempt exists only to restart the root check.
        var config by remember { mutableStateOf<HotspotRuntimeConfig?>(null) }
        var blockedMessage by remember { mutableStateOf<String?>(null) }
        var rooted by remember { mutableStateOf<Boolean?>(null) }
        var rootAttempt by remember { mutableIntStateOf(0) }

        // Runs once for the life of this composition. The fetch happens on IO, then the gate
        // either stores a blocked message or publishes the config, never both.
        LaunchedEffect(Unit) {
            val fetched = withContext(Dispatchers.IO) {
                HotspotRuntimeConfigService(cache = SharedPreferencesHotspotConfigCache(applicationContext)).fetch()
            }
            HotspotStartupGateController(BuildConfig.VERSION_CODE).runIfAllowed(
                config = fetched,
                onBlocked = { message ->
                    blockedMessage = message
                    analytics.trackStartupBlocked(this@HomeActivity, message)
                },
                onAllowed = { config = fetched },
            )
        }
        // Restarts when config arrives and each time the root gate bumps rootAttempt. rooted is
        // reset to null first, so a retry shows the checking screen instead of the old answer.
        LaunchedEffect(config, rootAttempt) {
            if (config == null) return@LaunchedEffect
            rooted = null
            rooted = withContext(Dispatchers.IO) {
                RootCheck(LibSuShellRunner(BuildConfig.ROOT_CONTROLS_ENABLED)).isRooted()
            }
        }
        // Null until the settings flow first emits, which keeps the checking screen up.
        val prefs by settings.prefs.collectAsState(initial = null)

        // Copied into locals so the when below can smart-cast them; delegated state properties
        // cannot be smart-cast.
        val blocked = blockedMessage
        val allowed = config
        val current = prefs
        // Order matters: a blocked message wins even though config stays null, and the root gate
        // appears only after config and prefs are known. For example, with config allowed, prefs
        // loaded and rooted false, RootGateScreen shows; tapping grant bumps rootAttempt, which
        // reruns the check.
        when {
            blocked != null -> StartupBlockedScreen(blocked)
            allowed == null || rooted == null || current == null ->
                StartupGateScreen(title = "hotspot-station :: config", checking = true)
            rooted == false -> RootGateScreen(onGrantRoot = { rootAttempt++ })
            else -> Appliance(allowed, current)
        }
    }

    @Composable
    private fun Appliance(config: HotspotRuntimeConfig, prefs: HotspotPrefs) {
        // Scope tied to this composable, used for settings writes, which suspend.
        val scope = rememberCoroutineScope()
        var screen by remember { mutableStateOf(Screen.Dashboard) }
        // reviewAsked stops a second prompt in this composition even after the dialog is
        // dismissed; reviewShown only controls whether the dialog is visible.
        var reviewAsked by remember { mutableStateOf(false) }
        var reviewShown by remember { mutableStateOf(false) }
        val status by HotspotStatusBus.status.collectAsState()
        val stats by HotspotStatusBus.stats.collectAsState()

        // Keyed on the flag, so orientation is reassigned only when it changes. The change may
        // recreate the activity, which onCreate does not count as a launch.
        LaunchedEffect(prefs.landscape) {
            requestedOrientation = if (prefs.landscape) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        // Turning kiosk on calls startLockTask. Turning it off calls stopLockTask only when
        // lockTaskModeState shows the task as locked or pinned.
        LaunchedEffect(prefs.kioskEnabled) {
            val pinned = getSystemService(ActivityManager::class.java)?.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
            if (prefs.kioskEnabled) startLockTask() else if (pinned) stopLockTask()
        }
        // Re-evaluated whenever the screen or hotspot status changes. A prompt needs the
        // dashboard, isDue to accept the config's review rules for the stored signals, and
        // mayAskHere to see a running hotspot, kiosk off and no earlier ask. The ask time is then
        // stored, so the cooldown in isDue starts now.
        LaunchedEffect(screen, status) {
            val now = System.currentTimeMillis()
            if (screen == Screen.Dashboard &&
                HotspotReviewPolicy.isDue(config.review, reviewStore.signals(), now) &&
                HotspotReviewPolicy.mayAskHere("dashboard", status is HotspotStatus.Running, prefs.kioskEnabled, reviewAsked)
            ) {
                reviewAsked = true
                reviewShown = true
                analytics.trackReviewPromptShown(this@HomeActivity)
                reviewStore.recordAsked(now)
            }
        }
        // Back goes to the dashboard from any other screen, including the PIN screen; on the
        // dashboard the system default applies.
        BackHandler(enabled = screen != Screen.Dashboard) { screen = Screen.Dashboard }

        when (screen) {
            Screen.Dashboard -> DashboardScreen(
                status = status,
                stats = stats,
                prefs = prefs,
                onOpenSettings = {
                    analytics.trackSettingsOpened(this)
                    screen = Screen.Settings
                },
                onOpenUpdate = {
                    analytics.trackUpdateCheckOpened(this)
                    screen = Screen.Update
                },
                onStart = {
                    scope.launch {
                        // The enabled flag is written before the service starts, so BootReceiver
                        // sees the hotspot as on after a reboot.
                        settings.update { it.copy(enabled = true) }
                        analytics.trackHotspotStartRequested(this@HomeActivity)
                        HotspotService.start(this@HomeActivity)
                    }
                },
                onStop = {
                    analytics.trackHotspotStopRequested(this)
                    HotspotService.stop(this)
                },
            )
            Screen.Settings -> SettingsScreen(
                prefs = prefs,
                onChange = { changed -> scope.launch { settings.update { changed } } },
                onExitKiosk = { screen = Screen.KioskPin },
                onOpenPrivacy = { open(HotspotLegalLinks.PRIVACY_URL) },
                onOpenTerms = { open(HotspotLegalLinks.TERMS_URL) },
                onOpenFeedback = { open(HotspotLegalLinks.FEEDBACK_URL) },
                onOpenSupport = { open(HotspotLegalLinks.SUPPORT_URL) },
                onOpenNotificationSettings = {
                    analytics.trackNotificationSettingsOpened(this)
                    startActivity(HotspotNotifications.settingsIntent(packageName))
                },
                onBack = { screen = Screen.Dashboard },
            )
            // Unlocking turns kiosk off in storage; the kioskEnabled effect then calls
            // stopLockTask once the new prefs flow in.
            Screen.KioskPin -> KioskPinScreen(
                expectedPin = prefs.kioskPin,
                onUnlocked = {
                    scope.launch { settings.update { it.copy(kioskEnabled = false) } }
                    screen = Screen.Settings
                },
                onCancel = { screen = Screen.Settings },
            )
            Screen.Update -> UpdateScreen(onBack = { screen = Screen.Dashboard })
        }

        // The dialog sits over whichever screen is active. Both actions hide it, and reviewAsked
        // stays true, so it does not come back in this composition.
        if (reviewShown) {
            ReviewPromptDialog(
                onSendFeedback = {
                    reviewShown = false
                    analytics.trackReviewPromptAction(this, "send_feedback")
                    open(HotspotLegalLinks.REVIEW_FEEDBACK_URL)
                },
                onNotNow = {
                    reviewShown = false
                    analytics.trackReviewPromptAction(this, "not_now")
                },
            )
        }
    }
}
