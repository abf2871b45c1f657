package dev.trei.hotspot.engine

/** Exponential backoff doubling from [baseMs] up to [maxMs]. */
class BackoffSchedule(
    private val baseMs: Long,
    private val maxMs: Long,
) {
    fun delayFor(attempt: Int): Long {
        val shift = attempt.coerceIn(0, 30) // avoid Long shift overflow
        // Shifting can wrap to zero or negative, and both fall back to maxMs. E.g. base 500 with
        // attempt 3 gives 4000.
        return (baseMs shl shift).let { if (it <= 0 || it > maxMs) maxMs else it }
    }
}
