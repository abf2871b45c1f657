/*
 * Reacts only to the boot-completed broadcast: it reads the stored hotspot preferences once and
 * starts HotspotService only when autoStart and enabled are both set.
 */
package dev.trei.hotspot.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.trei.hotspot.data.HotspotSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** After boot, brings the hotspot back when both "auto-start on boot" and the hotspot are on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // Blocks until the preferences flow gives its first value, so the decision is made before
        // onReceive returns.
        val prefs = runBlocking { HotspotSettings(context.applicationContext).prefs.first() }
        if (prefs.autoStart && prefs.enabled) HotspotService.start(context.applicationContext)
    }
}
