package dev.trei.hotspot.telemetry

/** Snapshot of hotspot, traffic and device state. */
data class SystemStats(
    val cellTech: String,
    val apInterface: String,
    val apIp: String,
    val frequencyMhz: Int,
    val channel: Int,
    val clients: Int,
    val downBps: Long,
    val upBps: Long,
    val totalRxBytes: Long,
    val totalTxBytes: Long,
    val batteryPct: Int,
    val charging: Boolean,
    val apUptimeMs: Long,
    val deviceUptimeMs: Long,
    val model: String,
    val androidRelease: String,
    val history: List<Long>,
)
