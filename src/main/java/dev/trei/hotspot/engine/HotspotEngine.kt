package dev.trei.hotspot.engine

import dev.trei.hotspot.control.HotspotConfig
import dev.trei.hotspot.control.HotspotController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the hotspot alive: restarts it when [liveness] reports it down and
 * performs a scheduled reset (stop, cycle cellular data, start) when due.
 * The current state is published through [status].
 */
class HotspotEngine(
    private val controller: HotspotController,
    private val clock: Clock,
    private val config: () -> HotspotConfig,
    private val resetScheduler: ResetScheduler,
    private val cycleCellularData: () -> Unit,
    private val liveness: () -> Boolean,
) {
    private val _status = MutableStateFlow<HotspotStatus>(HotspotStatus.Stopped)
    val status: StateFlow<HotspotStatus> = _status.asStateFlow()
    /**
     * Counting from construction makes the first reset due one full interval after the engine is
     * built, not on the first tick.
     */
    private var lastResetAt = clock.nowMs()
    private var runningSince = clock.nowMs()

    /** One scheduler tick: start if down, reset if due, else publish status. */
    fun tick() {
        val now = clock.nowMs()
        when {
            // A reset runs only while the hotspot is up. When it is down, the next branch restarts
            // it without cycling data or moving lastResetAt.
            resetScheduler.isDue(now, lastResetAt) && liveness() -> {
                _status.value = HotspotStatus.Resetting
                controller.stopHotspot()
                cycleCellularData()
                val result = controller.startHotspot(config())
                // The tick's start time is recorded, so a slow stop and start does not push later
                // resets back.
                lastResetAt = now
                runningSince = now
                publish(now, result.isSuccess, result.exceptionOrNull()?.message)
            }
            !liveness() -> {
                val result = controller.startHotspot(config())
                // Any restart sets uptime back to zero.
                runningSince = now
                publish(now, result.isSuccess, result.exceptionOrNull()?.message)
            }
            else -> publish(now, true, null)
        }
    }

    private fun publish(now: Long, success: Boolean, error: String?) {
        _status.value = if (success) {
            HotspotStatus.Running(controller.listClients(), now - runningSince)
        } else {
            HotspotStatus.Error(error ?: "hotspot start failed")
        }
    }
}
