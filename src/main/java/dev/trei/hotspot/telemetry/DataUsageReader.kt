package dev.trei.hotspot.telemetry

import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.RemoteException

/**
 * Reads cumulative mobile device transfer for the data-bar progress.
 * Summary queries need the PACKAGE_USAGE_STATS special access (Settings → Usage access).
 */
class DataUsageReader(context: Context) {

    /**
     * May be null. Then usedBytesSince skips the query and returns 0.
     */
    private val nsm = context.getSystemService(NetworkStatsManager::class.java)

    /** Total device bytes (rx+tx) since [startMs]; 0 when the stats service or summary is unavailable. */
    @Throws(RemoteException::class)
    fun usedBytesSince(startMs: Long, endMs: Long): Long {
        @Suppress("DEPRECATION") // device-totals API
        val bucket = nsm?.querySummaryForDevice(
            ConnectivityManager.TYPE_MOBILE,
            /* subscriberId = */ null,
            startMs, endMs,
        )
        // Received and sent bytes are added together, so one cap covers both directions. A null
        // bucket gives 0, not an error.
        return if (bucket != null) bucket.rxBytes + bucket.txBytes else 0L
    }

    fun state(usedBytes: Long, capBytes: Long): UsageState = DataUsage.evaluate(usedBytes, capBytes)
}
