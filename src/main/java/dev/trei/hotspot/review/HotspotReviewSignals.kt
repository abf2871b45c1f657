package dev.trei.hotspot.review

/**
 * The local signals the review prompt gates on. `launches` is a launch
 * count; the timestamps are epoch-millis, `0` = never.
 */
data class HotspotReviewSignals(
    val launches: Int = 0,
    val lastSuccessAtMillis: Long = 0,
    val lastNegativeAtMillis: Long = 0,
    val lastAskedAtMillis: Long = 0,
)
