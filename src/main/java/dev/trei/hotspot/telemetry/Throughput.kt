package dev.trei.hotspot.telemetry

import java.util.Locale

/** Throughput math + 1h history ring constants. */
object Throughput {
    /** Sample every 5s. */
    const val SAMPLE_INTERVAL_MS = 5_000L

    /** Keep at most the last hour of samples (720 @5s = 1h). */
    const val HISTORY_WINDOW_MS = 60 * 60 * 1000L
    /**
     * Must equal HISTORY_WINDOW_MS / SAMPLE_INTERVAL_MS (3,600,000 / 5,000 = 720); change both
     * together.
     */
    const val MAX_SAMPLES = 720

    /** Bytes/sec from two cumulative totals across [intervalMs]; 0 on first/decreasing. */
    fun speedBps(prevBytes: Long, curBytes: Long, intervalMs: Long): Long = when {
        // A negative previous total means no earlier sample, so the first reading gives 0.
        prevBytes < 0 -> 0L
        // A falling total, such as a counter reset, gives 0 rather than a negative rate.
        curBytes < prevBytes -> 0L
        intervalMs <= 0 -> 0L
        else -> (curBytes - prevBytes) * 1000L / intervalMs
    }

    /** Wi-Fi channel from center frequency (MHz). Approximate; 0 if unknown. */
    fun freqToChannel(mhz: Int): Int = when {
        mhz == 2484 -> 14
        // Example: 2437 MHz gives (2437 - 2407) / 5 = channel 6.
        mhz in 2412..2472 -> (mhz - 2407) / 5
        mhz in 5000..5895 -> (mhz - 5000) / 5
        mhz in 5955..7115 -> (mhz - 5950) / 5   // 6 GHz
        else -> 0
    }

    /** "14.8 MB/s" / "412 KB/s" (decimal units) for a bytes/sec rate. */
    fun humanBps(bps: Long): String = humanBytes(bps) + "/s"

    fun humanBytes(b: Long): String = when {
        b >= 1_000_000_000L -> String.format(Locale.US, "%.1f GB", b / 1e9)
        b >= 1_000_000L -> String.format(Locale.US, "%.1f MB", b / 1e6)
        // KB has no decimals, so 412,345 B shows as "412 KB". Negative input falls through to
        // plain bytes.
        b >= 1_000L -> String.format(Locale.US, "%.0f KB", b / 1e3)
        else -> "$b B"
    }
}
