package dev.trei.hotspot.engine

/**
 * Decides whether a scheduled reset is due: true once at least [intervalMs]
 * has passed since the last reset. A non-positive interval disables resets.
 */
class ResetScheduler(private val intervalMs: Long) {
    fun isDue(now: Long, lastResetAt: Long): Boolean {
        if (intervalMs <= 0) return false
        // E.g. with interval 3600000 and the last reset at 1000, a reset is due from now 3601000
        // on.
        return now - lastResetAt >= intervalMs
    }
}
