// Host stand-in: Robolectric records the services that the app starts but runs none of them. This does
// the phone's part for HotspotService: it creates the service for the first intent, delivers each
// start or stop intent to it, and destroys it once it has stopped itself.
package dev.trei.hotspot.host

import android.app.Application
import dev.trei.hotspot.service.HotspotService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object ServiceHost {
    private var controller: ServiceController<HotspotService>? = null
    private var startId = 0

    val service: HotspotService? get() = controller?.get()

    fun deliver(app: Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val running = controller
                ?: Robolectric.buildService(HotspotService::class.java, intent).create().also { controller = it }
            running.withIntent(intent).startCommand(0, ++startId)
        }
        // Only a service that stopped itself is destroyed here; Android also destroys an unbound
        // started service on stopService.
        controller?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            controller = null
        }
    }
}
