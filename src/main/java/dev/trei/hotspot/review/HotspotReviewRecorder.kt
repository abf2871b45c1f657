package dev.trei.hotspot.review

import dev.trei.hotspot.engine.HotspotStatus

/**
 * Turns the engine status stream into review milestones. It compares
 * consecutive snapshots to emit a milestone only on a **transition**, so a
 * repeated status is not recorded again.
 *
 *  - `Error`   → [HotspotReviewStore.recordNegative]
 *  - `Running` → [HotspotReviewStore.recordSuccess]
 *  - `Stopped` and `Resetting` emit nothing; the last meaningful state is kept.
 *
 * Launch counting is not done here.
 */
class HotspotReviewRecorder(
    private val store: HotspotReviewStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    private enum class Kind { Success, Negative }

    /** The current "condition" — only changes on a success/negative transition. */
    private var last: Kind? = null

    /** Apply a status snapshot; records only a changed success/negative condition. */
    fun onStatus(status: HotspotStatus) {
        val kind = when (status) {
            is HotspotStatus.Running -> Kind.Success
            is HotspotStatus.Error -> Kind.Negative
            // Returning here leaves last unchanged, so Running, Stopped, Running records one
            // success, not two.
            HotspotStatus.Stopped, HotspotStatus.Resetting -> return
        }
        if (kind == last) return // no transition → nothing to record
        last = kind
        when (kind) {
            Kind.Success -> store.recordSuccess(clock())
            Kind.Negative -> store.recordNegative(clock())
        }
    }
}
