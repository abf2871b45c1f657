package dev.trei.hotspot.review

/**
 * Persistence for [HotspotReviewSignals]. The seam keeps the recorder/host
 * free of SharedPreferences; [SharedPreferencesHotspotReviewStore] is the
 * production binding. All clocks are epoch-millis supplied by the caller.
 */
interface HotspotReviewStore {
    /**
     * Timestamps use 0 for never; HotspotReviewPolicy relies on that to skip absent events.
     */
    fun signals(): HotspotReviewSignals
    /** Increment the launch count. */
    fun recordLaunch()
    fun recordSuccess(nowMillis: Long)
    fun recordNegative(nowMillis: Long)
    fun recordAsked(nowMillis: Long)
}
