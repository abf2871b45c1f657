/*
 * Tracks whether a cellular network is present and which radio tech serves it. It uses a
 * ConnectivityManager callback filtered to cellular transport and a TelephonyCallback display-info
 * listener. Each callback writes its volatile field and then calls the caller's onChange, so
 * consumers read cellularUp and cellTech after being notified. start registers both callbacks, and
 * stop unregisters whichever ones were stored and clears them.
 */
package dev.trei.hotspot.telemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import java.util.concurrent.Executor

/**
 * Event-driven upstream awareness: cellular presence via [ConnectivityManager.NetworkCallback]
 * (TRANSPORT_CELLULAR) and serving tech via [TelephonyCallback.DisplayInfoListener] — no polling.
 */
class NetworkObserver(context: Context) {

    private val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private val tm = context.applicationContext.getSystemService(TelephonyManager::class.java)

    @Volatile
    var cellularUp: Boolean = false
        private set

    @Volatile
    var cellTech: CellTech = CellTech.UNKNOWN
        private set

    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var telCallback: TelephonyCallback? = null

    /** Register both callbacks; [onChange] fires on any change. Call once. */
    fun start(executor: Executor, onChange: () -> Unit) {
        // onAvailable and onLost set presence outright, while onCapabilitiesChanged recomputes it
        // from the INTERNET capability, so a cellular network without internet reads as down.
        val netCb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                cellularUp = true; onChange()
            }
            override fun onLost(network: Network) {
                cellularUp = false; onChange()
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                cellularUp = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                onChange()
            }
        }
        // A registration that throws leaves netCallback null, so stop never tries to unregister a
        // callback that was never accepted.
        runCatching {
            cm?.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build(),
                netCb,
            )
        }.onSuccess { netCallback = netCb }

        val telCb = object : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
            override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
                cellTech = CellTech.fromDisplayInfo(info.networkType, info.overrideNetworkType)
                onChange()
            }
        }
        // Same pattern as the network callback: telCallback is stored only when registration did
        // not throw.
        runCatching { tm?.registerTelephonyCallback(executor, telCb) }.onSuccess { telCallback = telCb }
    }

    /**
     * Each unregister is wrapped on its own, so a failure in the first does not skip the second.
     */
    fun stop() {
        netCallback?.let { runCatching { cm?.unregisterNetworkCallback(it) } }
        telCallback?.let { runCatching { tm?.unregisterTelephonyCallback(it) } }
        netCallback = null
        telCallback = null
    }
}
