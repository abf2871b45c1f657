/*
 * Keeps a root-controlled Wi-Fi hotspot running as a foreground Android service. onCreate posts
 * the notification, then starts one IO coroutine that fetches runtime config and checks a startup
 * gate. If allowed, it turns off the SoftAP idle timeout, builds a HotspotEngine and loops every
 * five seconds: tick, publish status and stats on HotspotStatusBus, and feed the review recorder.
 * stop() sends ACTION_STOP, which onStartCommand hands to stopByUser. stopByUser sets the stopping
 * flag so onTaskRemoved will not restart the service, then stops the hotspot, saves enabled=false
 * and cancels the scope. One lazy shell runner is shared by the controller, engine callbacks and
 * stats collector.
 */
package dev.trei.hotspot.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import dev.trei.hotspot.BuildConfig
import dev.trei.hotspot.config.HotspotRuntimeConfigService
import dev.trei.hotspot.config.HotspotStartupGateController
import dev.trei.hotspot.config.SharedPreferencesHotspotConfigCache
import dev.trei.hotspot.control.HotspotCommands
import dev.trei.hotspot.control.HotspotConfig
import dev.trei.hotspot.control.LibSuShellRunner
import dev.trei.hotspot.control.RootHotspotController
import dev.trei.hotspot.control.ShellRunner
import dev.trei.hotspot.control.SoftApState
import dev.trei.hotspot.data.HotspotSettings
import dev.trei.hotspot.engine.HotspotEngine
import dev.trei.hotspot.engine.HotspotStatus
import dev.trei.hotspot.engine.ResetScheduler
import dev.trei.hotspot.reporting.HotspotIssueReporter
import dev.trei.hotspot.review.HotspotReviewRecorder
import dev.trei.hotspot.review.SharedPreferencesHotspotReviewStore
import dev.trei.hotspot.telemetry.NetworkObserver
import dev.trei.hotspot.telemetry.StatsCollector
import dev.trei.hotspot.ui.HomeActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * The appliance: owns the watchdog loop and the [HotspotEngine], runs as a
 * foreground service, and survives task removal by self-restarting.
 */
class HotspotService : Service() {

    // Set once the user has explicitly switched off, so task removal does not
    // restart a service the user just stopped.
    @Volatile private var stopping = false

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, and IO suits the
     * blocking shell calls. The scope is cancelled in both stopByUser and onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Created on first use, this single runner serves every shell call in the service.
     */
    private val shell: ShellRunner by lazy { LibSuShellRunner() }
    private val controller: RootHotspotController by lazy { RootHotspotController(shell) }
    private val reviewRecorder: HotspotReviewRecorder by lazy {
        HotspotReviewRecorder(SharedPreferencesHotspotReviewStore(applicationContext))
    }
    private val networkObserver: NetworkObserver by lazy { NetworkObserver(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        // A null result stops the service and returns before the foreground call or the watchdog
        // loop.
        val notification = HotspotIssueReporter.runSafely("service.notification") {
            buildNotification()
        } ?: run {
            stopSelf()
            return
        }
        // startForeground must follow startForegroundService promptly. If this yields null, the
        // service ends before any loop begins.
        HotspotIssueReporter.runSafely("service.start_foreground") {
            startForeground(NOTIF_ID, notification)
        } ?: run {
            stopSelf()
            return
        }

        val settings = HotspotSettings(applicationContext)
        val collector = StatsCollector(applicationContext)
        HotspotIssueReporter.runSafely("service.network_observer_start") {
            // The callback is empty; the observer is started only so the loop can read
            // networkObserver.cellTech.
            networkObserver.start(mainExecutor) { }
        }

        scope.launch {
            try {
                val runtimeConfig = HotspotRuntimeConfigService(
                    cache = SharedPreferencesHotspotConfigCache(applicationContext),
                ).fetch()
                // runIfAllowed reports whether startup was blocked. When it is, onBlocked has
                // already published Stopped and called stopSelf, so the coroutine just ends.
                val blocked = HotspotStartupGateController(BuildConfig.VERSION_CODE).runIfAllowed(
                    config = runtimeConfig,
                    onBlocked = {
                        HotspotStatusBus.status.value = HotspotStatus.Stopped
                        stopSelf()
                    },
                    onAllowed = { },
                )
                if (blocked) return@launch

                // Switch off the SoftAP's idle timeout before the loop starts.
                HotspotIssueReporter.runSafely("service.disable_soft_ap_timeout") {
                    shell.exec(*HotspotCommands.disableSoftApTimeout().toTypedArray())
                }

                // This snapshot is read once, so the reset interval is fixed for this engine. The
                // config lambda instead rereads prefs on every call, which lets SSID, password or
                // band changes take effect on the next use.
                val prefs = settings.prefs.first()
                val engine = HotspotEngine(
                    controller = controller,
                    clock = { System.currentTimeMillis() },
                    config = {
                        val current = runBlocking { settings.prefs.first() }
                        HotspotConfig(current.ssid, current.password, current.band)
                    },
                    resetScheduler = ResetScheduler(prefs.effectiveResetIntervalMs()),
                    cycleCellularData = { cycleData(shell) },
                    liveness = { isSoftApOn(shell) },
                )

                // Watchdog: tick, publish status, collect stats, then wait for
                // the next poll.
                while (isActive) {
                    // A failing tick is reported and the loop moves on to the next poll.
                    HotspotIssueReporter.runSafely("service.engine_tick") {
                        engine.tick()
                    }
                    val status = engine.status.value
                    HotspotStatusBus.status.value = status
                    HotspotIssueReporter.runSafely("service.review_signal") {
                        reviewRecorder.onStatus(status)
                    }

                    // Only a Running status contributes clients: Running with three clients gives
                    // 3, and any other status gives 0.
                    val clients = (status as? HotspotStatus.Running)?.clients?.size ?: 0
                    runCatching {
                        collector.collect(
                            shell = shell,
                            clients = clients,
                            cellTech = networkObserver.cellTech,
                            nowMs = System.currentTimeMillis(),
                        )
                    }.onSuccess { stats ->
                        HotspotStatusBus.stats.value = stats
                    }.onFailure { e ->
                        // A dropped stats poll must never take down the watchdog.
                        HotspotIssueReporter.reportNonFatal("service.stats_collect", e)
                    }
                    // delay can be cancelled, so scope.cancel ends the loop here or at the next
                    // isActive check.
                    delay(POLL_INTERVAL_MS)
                }
            } catch (t: Throwable) {
                HotspotIssueReporter.reportNonFatal("service.watchdog_loop", t)
                // Fatal JVM errors are rethrown. Any other throwable ends the watchdog after being
                // reported.
                if (t is VirtualMachineError || t is ThreadDeath) throw t
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate a killed service, and the new onCreate starts the
     * watchdog again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Explicit stop: shut down and end the service for good.
        if (intent?.action == ACTION_STOP) {
            stopByUser()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    /** Self-restart on swipe-from-recents so the loop never silently dies. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Skipped once stopByUser has run, so a deliberate stop stays stopped.
        if (!stopping) start(applicationContext)
        super.onTaskRemoved(rootIntent)
    }

    /**
     * The user switched off: stop the SoftAP through the root controller,
     * remember the choice, and take the whole service down.
     */
    private fun stopByUser() {
        // Set before the async shutdown, so a task removal during shutdown does not restart the
        // service.
        stopping = true
        scope.launch {
            runCatching { controller.stopHotspot() }
                .onFailure { HotspotIssueReporter.reportNonFatal("service.stop_hotspot", it) }
            runCatching {
                HotspotSettings(applicationContext).update { it.copy(enabled = false) }
            }.onFailure { HotspotIssueReporter.reportNonFatal("service.persist_disabled", it) }
            HotspotStatusBus.status.value = HotspotStatus.Stopped
            // Cancelling the scope from inside its own coroutine still lets the non-suspending
            // calls below run.
            scope.cancel()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Disable/enable mobile data through the shell service (svc data). */
    private fun cycleData(shell: ShellRunner) {
        // The two-second pause blocks the calling thread between disable and enable. The engine
        // invokes this through cycleCellularData.
        shell.exec("svc", "data", "disable")
        Thread.sleep(2000)
        shell.exec("svc", "data", "enable")
    }

    /**
     * A failed state command counts as off, as does stdout that SoftApState does not read as
     * enabled.
     */
    private fun isSoftApOn(shell: ShellRunner): Boolean =
        shell.exec(*HotspotCommands.softApState().toTypedArray())
            .let { it.isSuccess && SoftApState.isEnabled(it.stdout) }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // IMPORTANCE_LOW keeps the ongoing notification silent. Creating a channel whose ID
        // already exists does not add a second one.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Hotspot",
            NotificationManager.IMPORTANCE_LOW,
        )
        nm.createNotificationChannel(channel)
        // Tapping the notification opens HomeActivity. FLAG_IMMUTABLE is the flag Android requires
        // on newer targets.
        val launch = PendingIntent.getActivity(
            this,
            0,
            Intent(this, HomeActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Hotspot Station")
            .setContentText("Appliance running · tap to manage")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentIntent(launch)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        runCatching { networkObserver.stop() }.onFailure {
            HotspotIssueReporter.reportNonFatal("service.network_observer_stop", it)
        }
        // This ends the watchdog loop and any pending stop work.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ACTION_STOP = "dev.trei.hotspot.action.STOP"
        private const val CHANNEL_ID = "hotspot"
        /**
         * startForeground rejects an ID of 0.
         */
        private const val NOTIF_ID = 42
        private const val POLL_INTERVAL_MS = 5_000L

        fun start(context: Context) {
            HotspotIssueReporter.runSafely("service.start") {
                // Using startForegroundService obliges the service to call startForeground soon
                // after, which onCreate does first.
                context.startForegroundService(Intent(context, HotspotService::class.java))
            }
        }

        /** Graceful user stop: shutdown runs in the service, then it exits. */
        fun stop(context: Context) {
            HotspotIssueReporter.runSafely("service.stop") {
                // If the service is not already running, this intent creates it first: onCreate
                // runs, then onStartCommand receives the stop action.
                context.startService(
                    Intent(context, HotspotService::class.java).setAction(ACTION_STOP),
                )
            }
        }
    }
}
