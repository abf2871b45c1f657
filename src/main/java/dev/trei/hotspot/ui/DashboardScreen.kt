/*
 * Draws the hotspot dashboard from a status, optional telemetry and saved prefs, and hands button
 * presses back through callbacks without keeping any state of its own. DashboardScreen picks a
 * layout from the width it is given. At 700 dp or more, status and buttons sit in a centred left
 * column and stats scroll in a right column. Narrower screens stack all three in one scrolling
 * column. StatusHeader, StatsPanel and Actions draw into whichever column calls them.
 */
package dev.trei.hotspot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.trei.hotspot.control.ApBand
import dev.trei.hotspot.data.HotspotPrefs
import dev.trei.hotspot.engine.HotspotStatus
import dev.trei.hotspot.telemetry.SystemStats
import dev.trei.hotspot.telemetry.Throughput

/** Main screen: live system stats and the start/stop control. */
@Composable
fun DashboardScreen(
    status: HotspotStatus,
    stats: SystemStats?,
    prefs: HotspotPrefs,
    onOpenSettings: () -> Unit,
    onOpenUpdate: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    TerminalScaffold(title = "hotspot-station", scrollable = false) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The layout is chosen again whenever the constraints change, so rotating or resizing
            // can switch between the two branches.
            val wide = maxWidth >= 700.dp
            if (wide) {
                Row(Modifier.fillMaxSize()) {
                    // The 0.42 and 0.58 weights share the row's width, so the two columns together
                    // always fill it.
                    Column(
                        modifier = Modifier
                            .weight(0.42f)
                            .fillMaxHeight()
                            .padding(18.dp),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        StatusHeader(status)
                        Spacer(Modifier.height(18.dp))
                        Actions(status, onOpenSettings, onOpenUpdate, onStart, onStop)
                    }
                    // No start padding here, because the left column's own 18 dp padding already
                    // separates the two columns.
                    Column(
                        modifier = Modifier
                            .weight(0.58f)
                            .fillMaxHeight()
                            .padding(top = 18.dp, end = 18.dp, bottom = 18.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        StatsPanel(stats, prefs)
                    }
                }
            } else {
                // Scroll comes before padding in this chain, so the 18 dp padding belongs to the
                // scrolled content and moves with it.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(18.dp),
                ) {
                    StatusHeader(status)
                    Spacer(Modifier.height(16.dp))
                    StatsPanel(stats, prefs)
                    Spacer(Modifier.height(18.dp))
                    Actions(status, onOpenSettings, onOpenUpdate, onStart, onStop)
                }
            }
        }
    }
}

@Composable
internal fun StatusHeader(status: HotspotStatus) {
    TermLine("root@hotspot:~# systemctl status hotspot", Term.gray)
    Spacer(Modifier.padding(top = 6.dp))
    // Running and Error are matched with is because they are classes carrying data; Resetting and
    // Stopped are compared as single objects. Error also shows its message text.
    when (status) {
        is HotspotStatus.Running -> TermStatus("OK", Term.green, "active (running)")
        HotspotStatus.Resetting -> TermStatus("..", Term.amber, "cycling session…")
        HotspotStatus.Stopped -> TermStatus("--", Term.gray, "inactive (stopped)")
        is HotspotStatus.Error -> TermStatus("FAIL", Term.red, "error: ${status.message}")
    }
}

@Composable
internal fun StatsPanel(stats: SystemStats?, prefs: HotspotPrefs) {
    Spacer(Modifier.padding(top = 10.dp))
    // Until the first stats arrive, only the placeholder line is drawn; the early return skips
    // every section below.
    if (stats == null) {
        TermLine("collecting telemetry…", Term.gray)
        return
    }
    // Any band other than BAND_5GHZ is labelled 2.4 GHz.
    val band = if (prefs.band == ApBand.BAND_5GHZ) "5 GHz" else "2.4 GHz"
    Section("link")
    Field("ssid", prefs.ssid)
    Field("iface", stats.apInterface)
    Field("band", "$band · ch ${stats.channel} · ${stats.frequencyMhz} MHz")
    Field("ip", stats.apIp)
    Field("clients", stats.clients.toString())

    Section("uplink")
    Field("cell", stats.cellTech)
    Field("down", Throughput.humanBps(stats.downBps))
    Field("up", Throughput.humanBps(stats.upBps))
    Field("rx/tx", "${Throughput.humanBytes(stats.totalRxBytes)} / ${Throughput.humanBytes(stats.totalTxBytes)}")
    SpeedGraph(stats.history)

    Section("device")
    // For example, 80 while charging gives "80% (charging)", and 80 while not charging gives
    // "80%".
    Field("battery", "${stats.batteryPct}%" + if (stats.charging) " (charging)" else "")
    Field("uptime", formatUptime(stats.apUptimeMs))
    Field("host", "${stats.model} · Android ${stats.androidRelease}")
}

@Composable
internal fun Actions(
    status: HotspotStatus,
    onOpenSettings: () -> Unit,
    onOpenUpdate: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    Column {
        // Both Running and Resetting count as running, so the stop button stays shown while a
        // session is cycling, and Error offers start.
        val running = status != HotspotStatus.Stopped && status !is HotspotStatus.Error
        if (running) {
            TermButton("stop hotspot", Modifier.fillMaxWidth(), Term.red, onStop)
        } else {
            TermButton("start hotspot", Modifier.fillMaxWidth(), Term.green, onStart)
        }
        // With no colour argument, the settings button uses TermButton's default colour.
        TermButton("settings", Modifier.fillMaxWidth(), onClick = onOpenSettings)
        TermButton("check for updates", Modifier.fillMaxWidth(), Term.cyan, onOpenUpdate)
    }
}

@Composable
private fun Section(title: String) {
    Spacer(Modifier.padding(top = 6.dp))
    TermLine("# $title", Term.gray)
}

@Composable
private fun Field(key: String, value: String) {
    // padEnd(9) lines the values up in a column, so "ip" becomes "ip" followed by seven spaces. A
    // key of nine or more characters is not cut; it simply runs straight into its value.
    TermLine("  ${key.padEnd(9)}$value", Term.greenDim)
}

/**
 * Integer division drops partial minutes. For example, 3_725_000 ms gives 62 minutes, shown as "1h
 * 2m", while anything under 60_000 ms shows "0m".
 */
private fun formatUptime(ms: Long): String {
    val totalMin = ms / 60_000
    val h = totalMin / 60
    val m = totalMin % 60
    return if (h > 0) "${h}h ${m}m" else "${m}m"
}
