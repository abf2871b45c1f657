/*
 * Draws throughput history as a filled line chart, with a header showing the latest and peak rates
 * and a footer time axis. Samples are read oldest first, spread left to right, and scaled against
 * the peak.
 */
package dev.trei.hotspot.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.trei.hotspot.telemetry.Throughput

/**
 * Green oscilloscope-style graph of throughput history.
 */
@Composable
fun SpeedGraph(history: List<Long>, modifier: Modifier = Modifier) {
    val peak = history.maxOrNull() ?: 0L
    val latest = history.lastOrNull() ?: 0L
    // Floored at 1 so an empty or all-zero history never divides by zero in y().
    val scale = peak.coerceAtLeast(1L)
    Column(modifier = modifier) {
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "▲ throughput",
                modifier = Modifier.padding(end = 8.dp),
                style = Term.line(Term.cyan),
            )
            Text(Throughput.humanBps(latest), style = Term.line(Term.green))
            Text("  peak ${Throughput.humanBps(peak)}", style = Term.line(Term.gray))
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp)
                .padding(vertical = 4.dp)
                .border(1.dp, Term.greenDim)
                .testTag("speed_graph"),
        ) {
            val w = size.width
            val h = size.height
            val gridColor = Term.gray.copy(alpha = 0.25f)
            listOf(0.25f, 0.5f, 0.75f).forEach { ratio ->
                val y = ratio * h
                drawLine(gridColor, Offset(0f, y), Offset(w, y), strokeWidth = 1f)
            }
            // A line needs two points, and x() divides by size - 1.
            if (history.size >= 2) {
                // With 5 samples and w = 400, x(2) = 200 and the last sample lands on w.
                fun x(i: Int) = w * i / (history.size - 1)
                // Canvas y grows downward; with h = 100, the peak maps to 8 and zero to 100,
                // leaving 8% headroom.
                fun y(v: Long) = h - (v.toFloat() / scale) * h * 0.92f
                val line = Path().apply {
                    moveTo(x(0), y(history[0]))
                    for (i in 1 until history.size) lineTo(x(i), y(history[i]))
                }
                // Closes the curve down to the bottom corners so the area beneath it can be
                // filled.
                val fill = Path().apply {
                    addPath(line)
                    lineTo(w, h)
                    lineTo(0f, h)
                    close()
                }
                // Fill goes first so the stroke draws over it.
                drawPath(fill, Term.green.copy(alpha = 0.12f))
                drawPath(line, Term.green, style = Stroke(width = 2.5f))
            }
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            // The weight pushes "now" to the right edge, under the newest sample.
            Text("-60m", modifier = Modifier.weight(1f), style = Term.line(Term.gray))
            Text("now", style = Term.line(Term.gray))
        }
    }
}
