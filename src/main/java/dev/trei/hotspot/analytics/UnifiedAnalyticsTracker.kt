/*
 * Records usage events for the hotspot launcher and hands them to a persisted queue for delivery.
 * Each public track method builds a named payload from a fixed base property set. It then calls
 * trackEvent, or trackDaily, which first skips an event already sent for the current calendar day.
 * Both paths end in sendPayload, which attaches a user id kept in the "unified_analytics"
 * preferences and serializes the event. sendPayload then enqueues the event and asks the
 * dispatcher to drain the queue through sender.
 */
package dev.trei.hotspot.analytics

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * sender receives the target URL and the JSON body of one event. The default is
 * defaultSender(false), which makes real HTTP posts, so tests or debug setups must pass another
 * sender to avoid network traffic.
 */
class UnifiedAnalyticsTracker(
    private val appName: String = "HotspotLauncher",
    private val sender: (String, JSONObject) -> Unit =
        defaultSender(debugBuild = false),
    // Runs the queue drain on a fresh background thread by default.
    private val dispatcher: ((() -> Unit) -> Unit) = { work -> Thread { work() }.start() },
) {
    companion object {
        private const val HOTAPP_URL = "https://api.analytics.example/hotApp/track"

        /**
         * Accepts every event and drops it; defaultSender returns it when debugBuild is true, so
         * no request is made.
         */
        internal val discardSender: (String, JSONObject) -> Unit = { _, _ -> }

        internal fun defaultSender(debugBuild: Boolean): (String, JSONObject) -> Unit {
            return if (debugBuild) {
                discardSender
            } else {
                ::postJson
            }
        }

        /**
         * Sends one body as a UTF-8 JSON POST with five-second connect and read limits. A status
         * outside 200..299, such as 404 or 503, becomes an IllegalStateException, so the caller
         * sees that delivery failed. The finally block disconnects on success and on failure.
         */
        private fun postJson(url: String, body: JSONObject) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "POST"
                    connectTimeout = 5_000
                    readTimeout = 5_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException("hotApp/track rejected the event with HTTP ${connection.responseCode}")
                }
                // The response body is never read; its stream is only closed.
                connection.inputStream.close()
            } finally {
                connection.disconnect()
            }
        }
    }

    fun appOpenPayload(): AnalyticsPayload = eventPayload("app_open")

    fun settingsOpenedPayload(): AnalyticsPayload = eventPayload("settings_opened")

    fun updateCheckOpenedPayload(): AnalyticsPayload = eventPayload("update_check_opened")

    fun hotspotStartRequestedPayload(): AnalyticsPayload = eventPayload("hotspot_start_requested")

    fun hotspotStopRequestedPayload(): AnalyticsPayload = eventPayload("hotspot_stop_requested")

    // reason is stored verbatim under the "reason" property.
    fun startupBlockedPayload(reason: String): AnalyticsPayload =
        eventPayload("startup_blocked", mapOf("reason" to reason))

    fun notificationPermissionResultPayload(granted: Boolean): AnalyticsPayload =
        eventPayload("notification_permission_result", mapOf("result" to if (granted) "granted" else "denied"))

    fun notificationStatePayload(enabled: Boolean): AnalyticsPayload =
        eventPayload("notification_state", mapOf("state" to if (enabled) "enabled" else "disabled"))

    fun notificationSettingsOpenedPayload(): AnalyticsPayload =
        eventPayload("notification_settings_opened")

    fun reviewPromptShownPayload(): AnalyticsPayload =
        eventPayload("review_prompt_shown")

    fun reviewPromptActionPayload(action: String): AnalyticsPayload =
        eventPayload("review_prompt_action", mapOf("action" to action))

    fun trackReviewPromptShown(context: Context) {
        trackEvent(context.applicationContext, reviewPromptShownPayload())
    }

    fun trackReviewPromptAction(context: Context, action: String) {
        trackEvent(context.applicationContext, reviewPromptActionPayload(action))
    }

    // The date key "hotapp_last_date" is separate from the notification key, so the two
    // once-per-day limits run independently.
    fun trackAppOpen(context: Context) {
        trackDaily(context.applicationContext, appOpenPayload(), "hotapp_last_date")
    }

    fun trackNotificationState(context: Context, enabled: Boolean) {
        trackDaily(context.applicationContext, notificationStatePayload(enabled), "notification_state_last_date")
    }

    fun trackNotificationPermissionResult(context: Context, granted: Boolean) {
        trackEvent(context.applicationContext, notificationPermissionResultPayload(granted))
    }

    fun trackNotificationSettingsOpened(context: Context) {
        trackEvent(context.applicationContext, notificationSettingsOpenedPayload())
    }

    fun trackSettingsOpened(context: Context) {
        trackEvent(context.applicationContext, settingsOpenedPayload())
    }

    fun trackUpdateCheckOpened(context: Context) {
        trackEvent(context.applicationContext, updateCheckOpenedPayload())
    }

    fun trackHotspotStartRequested(context: Context) {
        trackEvent(context.applicationContext, hotspotStartRequestedPayload())
    }

    fun trackHotspotStopRequested(context: Context) {
        trackEvent(context.applicationContext, hotspotStopRequestedPayload())
    }

    fun trackStartupBlocked(context: Context, reason: String) {
        trackEvent(context.applicationContext, startupBlockedPayload(reason))
    }

    // With map plus, keys on the right win. A caller property such as "source" to "x" would
    // replace "native_android", and sendPayload's top-level source would change with it.
    private fun eventPayload(name: String, properties: Map<String, String> = emptyMap()): AnalyticsPayload {
        return AnalyticsPayload(
            name = name,
            properties = mapOf(
                "app_name" to appName,
                "platform" to "android",
                "source" to "native_android",
            ) + properties,
        )
    }

    private fun trackEvent(context: Context, payload: AnalyticsPayload) {
        val prefs = context.getSharedPreferences("unified_analytics", Context.MODE_PRIVATE)
        sendPayload(prefs, payload)
    }

    private fun trackDaily(context: Context, payload: AnalyticsPayload, lastDateKey: String) {
        val prefs = context.getSharedPreferences("unified_analytics", Context.MODE_PRIVATE)
        // Formats the date in the default time zone, so the day rolls over at local midnight;
        // Locale.US keeps the digits ASCII for the string comparison.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (prefs.getString(lastDateKey, null) == today) {
            return
        }
        sendPayload(prefs, payload)
        // The date is written only after sendPayload returns, so an exception there leaves the key
        // unchanged and the next call tries again. A day counts as done once the event is queued,
        // whether or not it is delivered later.
        prefs.edit().putString(lastDateKey, today).apply()
    }

    private fun sendPayload(prefs: SharedPreferences, payload: AnalyticsPayload) {
        // The id is created on first use, for example "android_" followed by a random UUID, then
        // reused; apply writes it asynchronously.
        val userId = prefs.getString("hotapp_user_id", null) ?: "android_${UUID.randomUUID()}".also {
            prefs.edit().putString("hotapp_user_id", it).apply()
        }
        // platform and source at the top level are copied from properties, so they match the
        // merged map.
        val body = JSONObject()
            .put("appName", appName)
            .put("userId", userId)
            .put("eventName", payload.name)
            .put("platform", payload.properties["platform"])
            .put("source", payload.properties["source"])
            .put("properties", JSONObject(payload.properties))
        val event = body.toString()
        // A new queue is built on every call over the same preferences, so any pending state lives
        // in the store, not in this tracker.
        val queue = AnalyticsEventQueue(SharedPreferencesPendingEventStore(prefs))
        queue.enqueue(event)
        dispatcher {
            // The queue holds text, so each pending entry is parsed back into a JSONObject before
            // sender gets it; exceptions from sender, such as postJson's HTTP error, surface
            // inside drain.
            queue.drain { pending -> sender(HOTAPP_URL, JSONObject(pending)) }
        }
    }

}
