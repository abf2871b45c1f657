/*
 * Sends crash and error reports to a fixed HTTPS endpoint as JSON. Callers either wrap risky work
 * in runSafely or install the process-wide fatal handler. Both paths build a trimmed payload
 * through buildPayload and hand it to postPayload, which posts from a background thread. Non-fatal
 * reports must first pass the shouldReportIssue filter, while fatal reports skip the filter and
 * block until the post thread ends.
 */
package dev.trei.hotspot.reporting

import android.util.Log
import dev.trei.hotspot.BuildConfig
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess

object HotspotIssueReporter {
    private const val TAG = "HotspotIssueReporter"
    private const val CLIENT_ISSUE_URL = "https://api.hotspot-reports.example/client-issues"
    private const val APP_NAME = "HotspotLauncher"
    private const val PLATFORM = "android"

    /**
     * Fields match the JSON keys written by toJson, one for one.
     */
    data class ClientIssuePayload(
        val app: String,
        val platform: String,
        val context: String,
        val exception: String,
        val message: String,
        val packageName: String,
        val versionName: String,
        val versionCode: Int,
        val stackTrace: String,
    )

    /**
     * Returns the block's result, or null after the throwable has been passed to report, so a null
     * result can't be told apart from a block that itself returned null.
     */
    fun <T> runSafely(
        context: String,
        report: (String, Throwable) -> Unit = ::reportNonFatal,
        block: () -> T,
    ): T? {
        return try {
            block()
        } catch (throwable: Throwable) {
            report(context, throwable)
            // Errors of these two kinds are reported and then rethrown, not turned into null.
            if (throwable is VirtualMachineError || throwable is ThreadDeath) {
                throw throwable
            }
            null
        }
    }

    fun installFatalReporter() {
        // The earlier handler is captured so the new one can chain to it, and calling this twice
        // wraps the earlier reporter as well.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            reportFatal("uncaught.${thread.name}", throwable)
            // With no earlier handler the process exits with status 10; exitProcess never returns,
            // so the next line runs only when an earlier handler exists.
            if (previous == null) exitProcess(10)
            previous.uncaughtException(thread, throwable)
        }
    }

    fun reportNonFatal(context: String, throwable: Throwable) {
        // Filtered issues are neither logged nor sent.
        if (!shouldReportIssue(context, throwable)) return
        Log.w(TAG, "Non-fatal issue at ${safeContext(context)}")
        // The returned thread isn't joined, so the caller carries on while the post runs.
        postPayload(buildPayload(context, throwable))
    }

    fun reportFatal(context: String, throwable: Throwable) {
        Log.e(TAG, "Fatal issue at ${safeContext(context)}")
        // Waits for the post, as the process ends right after a fatal report.
        postPayload(buildPayload(context, throwable)).join()
    }

    fun shouldReportIssue(context: String, throwable: Throwable): Boolean {
        val normalizedContext = context.lowercase()
        val normalizedMessage = throwable.message.orEmpty().lowercase()
        // An issue is dropped only when the context mentions update and the message holds one of
        // these install failures. For example, context "app.update.check" with message "Install
        // Error(-9)" lowercases to a match and returns false.
        if (normalizedContext.contains("update") && (
                normalizedMessage.contains("install error(-9)")
                    || normalizedMessage.contains("install error(-10)")
                    || normalizedMessage.contains("play store app is either not installed")
                    || normalizedMessage.contains("app is not owned")
                )
        ) return false
        return true
    }

    fun buildPayload(
        context: String,
        throwable: Throwable,
        versionName: String = BuildConfig.VERSION_NAME,
        versionCode: Int = BuildConfig.VERSION_CODE,
        packageName: String = BuildConfig.APPLICATION_ID,
        stackTrace: String = throwable.stackTraceToString(),
    ): ClientIssuePayload {
        // The message field is always the fixed placeholder, and the trace comes from
        // safeStackTrace applied to the throwable.
        return ClientIssuePayload(
            app = APP_NAME,
            platform = PLATFORM,
            context = safeContext(context),
            exception = throwable::class.java.name.take(200),
            message = "[redacted]",
            packageName = packageName.take(120),
            versionName = versionName.take(60),
            versionCode = versionCode,
            stackTrace = safeStackTrace(throwable),
        )
    }

    private fun safeContext(context: String): String {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores
        // before the 120-character cut, so "uncaught.main thread" becomes "uncaught.main_thread".
        return context.replace(Regex("""[^A-Za-z0-9._-]"""), "_").take(120)
    }

    private fun safeStackTrace(throwable: Throwable): String {
        // Keeps at most the top 40 frames, written as class.method:line with one per line. An
        // empty trace yields the placeholder, and the joined text is cut to 4,000 characters.
        return throwable.stackTrace
            .asSequence()
            .take(40)
            .joinToString(separator = "\n") { element ->
                "${element.className}.${element.methodName}:${element.lineNumber}"
            }
            .ifBlank { "[redacted]" }
            .take(4_000)
    }

    fun postPayload(
        payload: ClientIssuePayload,
        openConnection: () -> HttpURLConnection = { URL(CLIENT_ISSUE_URL).openConnection() as HttpURLConnection },
    ): Thread {
        // The post runs on its own thread, which is returned so that a caller may wait for it. Any
        // failure is dropped so reporting cannot raise a second error.
        return Thread {
            var connection: HttpURLConnection? = null
            try {
                connection = openConnection()
                connection.requestMethod = "POST"
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(toJson(payload).toString())
                }
                // Reading responseCode waits for the server's reply. The body stream is picked by
                // status and only closed, and errorStream may be null, hence the safe call.
                val response = if (connection.responseCode < 400) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                response?.close()
            } catch (_: Throwable) {
                // Reporting failures are ignored.
            } finally {
                // Runs on success and failure alike, and the connection stays null if
                // openConnection threw.
                connection?.disconnect()
            }
        }.apply { start() }
    }

    /**
     * Builds a new object on each call, holding the nine payload fields under matching key names.
     */
    private fun toJson(payload: ClientIssuePayload): JSONObject {
        return JSONObject()
            .put("app", payload.app)
            .put("platform", payload.platform)
            .put("context", payload.context)
            .put("exception", payload.exception)
            .put("message", payload.message)
            .put("packageName", payload.packageName)
            .put("versionName", payload.versionName)
            .put("versionCode", payload.versionCode)
            .put("stackTrace", payload.stackTrace)
    }
}
