// Host stand-in: the README's start command. It runs the app on Robolectric as a phone would (HotspotApp,
// then HomeActivity from the launcher intent) with the device and server stand-ins in place, and does
// only the host's part that Robolectric does not (Phone, ServiceHost). Steps come from -Dsteps,
// separated by ';':
//   tap <text>            taps the control showing <text>
//   type <n> <text>       types <text> into the n-th text field (0 = first)
//   wait <seconds>        lets the app run
//   boot                  delivers BOOT_COMPLETED, as the phone does after a restart
// After each step it prints the screen's text and saves target/screenshots/step-<n>.png.
package dev.trei.hotspot.host

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.view.View
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.trei.hotspot.ui.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun run() {
        StandInServer.start()
        // The phone's battery; Robolectric's reads as unset.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<HomeActivity>(launch).use { scenario ->
            val steps = listOf("wait 2") + System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            steps.forEachIndexed { n, step ->
                val (verb, rest) = step.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                // The boot step sends BOOT_COMPLETED to this package only, whereas Android
                // delivers it after a restart to every app registered for it.
                when (verb) {
                    "tap" -> Phone.tap(rest)
                    "type" -> rest.split(' ', limit = 2).let { (field, text) -> Phone.type(field.toInt(), text) }
                    "wait" -> Phone.run((rest.toDouble() * 1000).toLong())
                    "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
                    else -> error("unknown step '$step'")
                }
                Phone.run(500)
                println("== step $n: $step")
                Phone.screen().forEach(::println)
                scenario.onActivity { screenshot(it.window.decorView, "step-$n") }
            }
        }
    }

    private fun screenshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: ${out.path}")
    }
}
