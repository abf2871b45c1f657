package dev.trei.hotspot.telemetry

import android.content.Context
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import java.util.concurrent.Executor

/**
 * Tracks the serving cellular tech for the STATS panel via
 * [TelephonyCallback.DisplayInfoListener].
 */
class CellularInfo(context: Context) {

    private val tm = context.getSystemService(TelephonyManager::class.java)

    /**
     * Volatile because the callback writes it on the executor's thread while other threads read
     * it.
     */
    @Volatile
    var current: CellTech = CellTech.UNKNOWN
        private set

    /** The registered callback, unregistered when start runs again. */
    private var callback: TelephonyCallback? = null

    /** Register for display-info updates on [executor]. */
    fun start(executor: Executor) {
        // With no TelephonyManager nothing is registered, and current stays UNKNOWN.
        val manager = tm ?: return
        val cb = object : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
            override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
                // Uses the override, so NSA 5G shows as NR.
                current = CellTech.fromDisplayInfo(info.networkType, info.overrideNetworkType)
            }
        }
        callback?.let(manager::unregisterTelephonyCallback)
        callback = cb
        manager.registerTelephonyCallback(executor, cb)
    }
}
