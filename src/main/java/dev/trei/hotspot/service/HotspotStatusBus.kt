package dev.trei.hotspot.service

import dev.trei.hotspot.engine.HotspotStatus
import dev.trei.hotspot.telemetry.SystemStats
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-process status bus holding the latest hotspot status and system stats snapshot.
 */
object HotspotStatusBus {
    /**
     * Starts as Stopped, so collectors always get a value before anything publishes a status.
     */
    val status = MutableStateFlow<HotspotStatus>(HotspotStatus.Stopped)

    /** Live system stats (cell/iface/IP/channel/clients/speed/battery/history), null until first poll. */
    val stats = MutableStateFlow<SystemStats?>(null)
}
