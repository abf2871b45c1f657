/*
 * Builds one SystemStats snapshot per call. It runs shell commands for the soft-AP state, the AP
 * interface address and its sysfs byte counters, then reads battery and build info. lastRx, lastTx
 * and lastAt carry the previous counters between calls, so speed comes from the change since the
 * last tick. history keeps a bounded window of combined speeds, and apFirstUpAt records when the
 * AP was first seen up, for uptime. Because this state persists across calls, results depend on
 * call order and spacing.
 */
package dev.trei.hotspot.telemetry

import android.content.Context
import android.os.BatteryManager
import dev.trei.hotspot.control.HotspotCommands
import dev.trei.hotspot.control.ShellRunner
import dev.trei.hotspot.control.SoftApState

/**
 * Builds [SystemStats] from the shell + system services: AP iface/freq from the soft-AP state output,
 * IP from `ip addr`, interface rx/tx counters from sysfs for throughput, battery from [BatteryManager].
 * Called once per telemetry tick; keeps speed history across calls.
 */
class StatsCollector(context: Context) {

    private val appContext = context.applicationContext
    private val battery = appContext.getSystemService(BatteryManager::class.java)

    /**
     * -1 marks no prior counter reading, and lastAt of 0 marks the first call, which makes
     * elapsedMs 0.
     */
    private var lastRx = -1L
    private var lastTx = -1L
    private var lastAt = 0L
    private var apFirstUpAt = 0L
    private val history = ArrayDeque<Long>()

    fun collect(
        shell: ShellRunner,
        clients: Int,
        cellTech: CellTech,
        nowMs: Long,
    ): SystemStats {
        val stateResult = shell.exec(*HotspotCommands.softApState().toTypedArray())
        val stateLines = stateResult.stdout
        val apUp = stateResult.isSuccess &&
            SoftApState.isEnabled(stateLines)
        // Interface and frequency are parsed even when the AP is down; parseIface falls back to
        // wlan1 so the ip and cat commands always get a name.
        val ap = parseIface(stateLines)
        val freq = parseFreq(stateLines)

        val addrResult = shell.exec("ip", "-o", "addr", "show", ap)
        val ip = if (apUp) parseIp(addrResult.stdout) else "—"
        val counters = shell.exec(
            "cat", "/sys/class/net/$ap/statistics/rx_bytes", "/sys/class/net/$ap/statistics/tx_bytes",
        ).stdout.mapNotNull { it.trim().toLongOrNull() }
        // A missing counter becomes -1, which the snapshot totals turn into 0 through
        // coerceAtLeast.
        val rx = counters.getOrNull(0) ?: -1L
        val tx = counters.getOrNull(1) ?: -1L

        val elapsedMs = if (lastAt == 0L) 0L else nowMs - lastAt
        val upBps = if (apUp) Throughput.speedBps(lastTx, tx, elapsedMs) else 0L
        val dnBps = if (apUp) Throughput.speedBps(lastRx, rx, elapsedMs) else 0L
        // The previous reading is stored whether or not the AP is up, so the next delta starts
        // from this tick.
        lastRx = rx; lastTx = tx; lastAt = nowMs

        // One combined up+down sample is appended per call, including 0 while the AP is down; the
        // oldest samples are dropped beyond MAX_SAMPLES.
        history.addLast(upBps + dnBps)
        while (history.size > Throughput.MAX_SAMPLES) history.removeFirst()

        // Set on the first up tick and reset on any down tick; e.g. first up at nowMs 10000 and
        // still up at 25000 gives apUptimeMs 15000.
        if (apUp) { if (apFirstUpAt == 0L) apFirstUpAt = nowMs } else apFirstUpAt = 0L

        // -1 when the battery service is unavailable.
        val level = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        val charging = battery?.isCharging == true

        return SystemStats(
            cellTech = cellTechLabel(cellTech),
            apInterface = ap,
            apIp = ip,
            frequencyMhz = freq,
            channel = Throughput.freqToChannel(freq),
            clients = clients,
            upBps = upBps,
            downBps = dnBps,
            totalRxBytes = rx.coerceAtLeast(0L),
            totalTxBytes = tx.coerceAtLeast(0L),
            batteryPct = level,
            charging = charging,
            apUptimeMs = if (apUp && apFirstUpAt > 0L) nowMs - apFirstUpAt else 0L,
            deviceUptimeMs = android.os.SystemClock.elapsedRealtime(),
            model = android.os.Build.MODEL ?: "device",
            androidRelease = android.os.Build.VERSION.RELEASE ?: "?",
            history = history.toList(),
        )
    }

    private fun cellTechLabel(t: CellTech): String = when (t) {
        CellTech.NR -> "5G NR"
        CellTech.LTE -> "LTE"
        CellTech.OTHER -> "3G/other"
        CellTech.UNKNOWN -> "—"
    }

    private fun parseIface(lines: List<String>): String {
        // A literal "null" interface name is skipped, so the search moves on to the next line or
        // the default.
        for (l in lines) IFACE.find(l)?.groupValues?.get(1)?.takeIf { it != "null" }?.let { return it }
        return "wlan1"
    }

    private fun parseFreq(lines: List<String>): Int {
        for (l in lines) FREQ.find(l)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
        return 0
    }

    private fun parseIp(lines: List<String>): String {
        for (l in lines) INET.find(l)?.groupValues?.get(1)?.let { return it }
        return "—"
    }

    private companion object {
        /**
         * These capture the first non-space token after mApInterfaceName:, the digits after
         * frequency=, and a dotted IPv4 after inet, without the prefix length.
         */
        val IFACE = Regex("""mApInterfaceName:\s*(\S+)""")
        val FREQ = Regex("""frequency=\s*(\d+)""")
        val INET = Regex("""inet\s+(\d+\.\d+\.\d+\.\d+)""")
    }
}
