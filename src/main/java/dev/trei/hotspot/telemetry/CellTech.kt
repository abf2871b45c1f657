package dev.trei.hotspot.telemetry

import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager

/** Serving cellular radio tech, for the STATS panel (LTE / 5G NR / 3G). */
enum class CellTech {
    /**
     * Only network type 0 gives UNKNOWN. Every other code not listed, including the 3G ones, gives
     * OTHER.
     */
    NR, LTE, OTHER, UNKNOWN;

    companion object {
        /**
         * Base reading from [network type][TelephonyManager.NETWORK_TYPE_NR] codes.
         */
        fun fromNetworkType(type: Int): CellTech = when (type) {
            TelephonyManager.NETWORK_TYPE_NR -> NR
            TelephonyManager.NETWORK_TYPE_LTE -> LTE
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> UNKNOWN
            else -> OTHER
        }

        /**
         * Refined reading that honours "5G on LTE" (NSA): when the connection has been upgraded to 5G,
         * [networkType] stays LTE while [overrideNetworkType] is NR_NSA / NR_NSA_MMWAVE /
         * NR_ADVANCED, so we report [NR].
         */
        @Suppress("DEPRECATION") // OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
        fun fromDisplayInfo(networkType: Int, overrideNetworkType: Int): CellTech =
            if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
                overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE ||
                overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED
            ) NR else fromNetworkType(networkType)
    }
}
