package dev.trei.hotspot.telemetry

/** Pure cap arithmetic for the STATS data bars (90%-warn rule). Unit-testable. */
object DataUsage {
    /** [UsageState.NEAR] at/over 90% of the cap (but not over); [UsageState.UNDER] otherwise. */
    private const val NEAR_THRESHOLD = 0.9

    fun evaluate(used: Long, cap: Long): UsageState = when {
        cap <= 0L -> UsageState.UNDER            // no cap configured
        used >= cap -> UsageState.OVER
        // Example: with cap 1000, used 900 gives 0.9, which is NEAR; used 899 gives 0.899, which
        // is UNDER.
        used.toDouble() / cap >= NEAR_THRESHOLD -> UsageState.NEAR
        else -> UsageState.UNDER
    }
}
