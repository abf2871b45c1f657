package dev.trei.hotspot.review

/**
 * The gate logic for the review prompt. Pure — no Android, no clock; the
 * host supplies `nowMillis`.
 *
 * Only the Dashboard can ever ask: [mayAskHere] is true only on `dashboard`
 * while the hotspot runs and isn't kiosk-locked. Whether to ask at all is
 * [isDue]: enabled, enough launches, a recorded success, no recent negative
 * event, and not recently asked.
 */
object HotspotReviewPolicy {

    private const val DASHBOARD_SCREEN = "dashboard"
    private const val DAY_MS = 86_400_000L

    /**
     * True when the host should consider showing the prompt. Ordered so the
     * cheap master switch short-circuits first.
     */
    fun isDue(config: HotspotReviewConfig, signals: HotspotReviewSignals, nowMillis: Long): Boolean {
        if (!config.enabled) return false
        if (signals.launches < config.minLaunches) return false
        // Also rejects negative timestamps, not only the 0 default.
        if (signals.lastSuccessAtMillis <= 0) return false // not a proven success yet
        if (isInside(signals.lastNegativeAtMillis, config.negativeQuietDays, nowMillis)) return false
        if (isInside(signals.lastAskedAtMillis, config.cooldownDays, nowMillis)) return false
        return true
    }

    /**
     * Whether the current screen may be interrupted: only the dashboard,
     * while running, not in kiosk mode, and not already asked.
     */
    fun mayAskHere(
        screen: String,
        running: Boolean,
        kiosk: Boolean,
        alreadyAsked: Boolean,
    ): Boolean = screen == DASHBOARD_SCREEN && running && !kiosk && !alreadyAsked

    /** An event counts if present and is in the future or more recent than the
     *  window. The future clause guards a clock set backwards. */
    private fun isInside(eventAtMillis: Long, windowDays: Int, nowMillis: Long): Boolean {
        // 0 is stored for never, so an event that never happened never blocks the prompt.
        if (eventAtMillis <= 0) return false
        val elapsed = nowMillis - eventAtMillis
        // windowDays is widened to Long before multiplying, so 120 days gives 10,368,000,000 ms
        // without Int overflow. A window of 0 or less leaves only future-dated events inside.
        return elapsed < 0 || elapsed < windowDays * DAY_MS
    }
}
