/*
 * Stores prefs with the given autoStart and enabled flags, sends the boot broadcast through the
 * app and checks whether HotspotService was started, for three flag combinations.
 */
package dev.trei.hotspot.service

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import dev.trei.hotspot.data.HotspotPrefs
import dev.trei.hotspot.data.HotspotSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun bootWith(autoStart: Boolean, enabled: Boolean): Intent? {
        // Each case overwrites the whole prefs from the defaults, so flags from an earlier case do
        // not leak into it.
        runBlocking { HotspotSettings(app).update { HotspotPrefs.DEFAULT.copy(autoStart = autoStart, enabled = enabled) } }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Runs queued main-looper work so the broadcast reaches BootReceiver before the started
        // service is read.
        ShadowLooper.idleMainLooper()
        // nextStartedService consumes the recorded intent, so each case sees only its own start or
        // null.
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootStartsTheServiceOnlyWhenAutoStartAndEnabledAreOn() {
        assertEquals(HotspotService::class.java.name, bootWith(autoStart = true, enabled = true)?.component?.className)
        assertNull(bootWith(autoStart = false, enabled = true))
        assertNull(bootWith(autoStart = true, enabled = false))
    }
}
