// Host stand-in: the README's start command. It runs the app on Robolectric as a phone would (HotspotApp,
// then HomeActivity from the launcher intent) with the device and server stand-ins in place, and does
// only the host's part that Robolectric does not: it runs the services the app starts (ServiceHost) and
// idles the main looper. Steps come from -Dsteps, separated by ';':
//   tap <text>            taps the control showing <text>
//   type <n> <text>       types <text> into the n-th text field (0 = first)
//   wait <seconds>        lets the app run
// After each step it prints the screen's text and saves target/screenshots/step-<n>.png.
package dev.trei.hotspot.host

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.trei.hotspot.ui.HomeActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun run() {
        StandInServer.start()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<HomeActivity>(launch).use { scenario ->
            val steps = listOf("wait 2") + System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            steps.forEachIndexed { n, step ->
                val (verb, rest) = step.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> rule.onNodeWithText(rest, substring = true).performClick()
                    "type" -> rest.split(' ', limit = 2).let { (field, text) ->
                        rule.onAllNodes(hasSetTextAction())[field.toInt()].performTextReplacement(text)
                    }
                    "wait" -> Unit
                    else -> error("unknown step '$step'")
                }
                run(if (verb == "wait") (rest.toDouble() * 1000).toLong() else 500)
                println("== step $n: $step")
                val lines = mutableListOf<Triple<Float, Float, String>>()
                rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { collectText(it, lines) }
                lines.groupBy { it.first.toInt() / 4 }.toSortedMap().values
                    .forEach { line -> println(line.sortedBy { it.second }.joinToString("") { it.third }) }
                scenario.onActivity { screenshot(it.window.decorView, "step-$n") }
            }
        }
    }

    /** Lets the app's threads work for [ms] while the host delivers started services. */
    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            ServiceHost.deliver(app)
            rule.waitForIdle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        ServiceHost.deliver(app)
        rule.waitForIdle()
    }

    /** Each text with its place on the screen, so that texts side by side print as one line. */
    private fun collectText(node: SemanticsNode, out: MutableList<Triple<Float, Float, String>>) {
        val text = node.config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
        if (!text.isNullOrEmpty()) out += Triple(node.boundsInRoot.top, node.boundsInRoot.left, text)
        node.children.forEach { collectText(it, out) }
    }

    private fun screenshot(view: android.view.View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: ${out.path}")
    }
}
