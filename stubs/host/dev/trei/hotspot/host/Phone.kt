// Host stand-in: the person at the phone. It reads the app's Compose screens from their semantics, taps
// and types through the actions that the phone's touch and keyboard trigger, and lets time pass on
// Robolectric's paused main looper, delivering the services that the app starts (ServiceHost).
package dev.trei.hotspot.host

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object Phone {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun roots(merged: Boolean): List<SemanticsNode> =
        WindowManagerGlobal.getInstance().windowViews.mapNotNull { composeRoot(it) }.map {
            // A state that changed since the last frame is laid out before it is read.
            it.measureAndLayoutForTest()
            if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode
        }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private val SemanticsNode.text: String
        get() = config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }.orEmpty()

    /** The screen's text, one line for each row of texts side by side; dialogs come after. */
    fun screen(): List<String> = roots(merged = false).flatMap { root ->
        root.all().filter { it.text.isNotEmpty() }
            .groupBy { it.positionInRoot.y.toInt() / 4 }.toSortedMap().values
            .map { row -> row.sortedBy { it.positionInRoot.x }.joinToString("") { it.text } }
    }

    fun shows(text: String): Boolean = screen().any { text in it }

    /** Taps the control whose text contains [text]. */
    fun tap(text: String) {
        // Unlike a finger landing at a point on screen, this invokes the OnClick semantics action
        // directly, so pointer-input handlers without a click action are never reached.
        val control = roots(merged = true).flatMap { it.all() }
            .lastOrNull { text in it.text && SemanticsActions.OnClick in it.config }
            ?: error("no control shows '$text'")
        control.config[SemanticsActions.OnClick].action!!.invoke()
        run(100)
    }

    /** Types [text] into the [n]-th text field (0 = first), replacing what it holds. */
    fun type(n: Int, text: String) {
        // Text goes in through the SetText action, replacing the contents at once, with none of
        // the key events a phone keyboard sends.
        val field = roots(merged = true).flatMap { it.all() }.filter { SemanticsActions.SetText in it.config }[n]
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        run(100)
    }

    /** Lets the app run for [ms], frame by frame. */
    fun run(ms: Long) {
        // The looper's clock advances 16 ms per pass while a pass takes at least 5 ms of wall
        // time, so run(100) may idle the looper for about 320 ms, unlike a phone.
        val end = System.currentTimeMillis() + ms
        do {
            ServiceHost.deliver(app)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Closes [scenario] and lets its last frames run. Compose's main-thread dispatcher lives for the whole
     * JVM: a dispatch still queued when Robolectric clears the main looper for the next test would leave
     * it waiting for good, and no later screen would run its effects.
     */
    fun close(scenario: ActivityScenario<*>) {
        scenario.close()
        run(100)
    }

    /** Runs the app until [done] holds, or fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows:\n" + screen().joinToString("\n") }
            run(20)
        }
    }
}
