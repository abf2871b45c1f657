/*
 * Checks that removing the task relaunches HotspotService while it runs. After a user stop, the
 * same call starts nothing, and the service goes away with Stopped published on HotspotStatusBus.
 */
package dev.trei.hotspot.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.trei.hotspot.engine.HotspotStatus
import dev.trei.hotspot.host.Phone
import dev.trei.hotspot.host.ServiceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HotspotServiceTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun taskRemovalRestartsTheServiceUntilTheUserStopsIt() {
        HotspotService.start(app)
        Phone.waitUntil { HotspotStatusBus.status.value is HotspotStatus.Running }
        val service = ServiceHost.service!!
        service.onTaskRemoved(null)
        // peekNextStartedService leaves the restart intent queued instead of consuming it.
        assertEquals(HotspotService::class.java.name, shadowOf(app).peekNextStartedService()?.component?.className)
        Phone.run(100)

        HotspotService.stop(app)
        ServiceHost.deliver(app)
        service.onTaskRemoved(null)
        // After the user stop, removing the task queues no new start.
        assertNull(shadowOf(app).peekNextStartedService())
        Phone.waitUntil { ServiceHost.service == null }
        assertEquals(HotspotStatus.Stopped, HotspotStatusBus.status.value)
    }
}
