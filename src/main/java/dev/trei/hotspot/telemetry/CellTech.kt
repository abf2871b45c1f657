package dev.trei.hotspot.telemetry

/** Serving cellular radio tech, for the STATS panel (LTE / 5G NR / 3G). */
enum class CellTech {
    /**
     * Only network type 0 gives UNKNOWN. Every other code not listed, including the 3G ones, gives
     * OTHER.
     */
    NR, LTE, OTHER, UNKNOWN;

    companion object {
        /**
         * Base reading from [network type][android.telephony.TelephonyManager.NETWORK_TYPE_NR] codes
         * via plain ints: 20 = NR, 13 = LTE, 0 = unknown.
         */
        fun fromNetworkType(type: Int): CellTech = when (type) {
            20 -> NR          // TelephonyManager.NETWORK_TYPE_NR
            13 -> LTE         // TelephonyManager.NETWORK_TYPE_LTE
            0  -> UNKNOWN
            else -> OTHER
        }

        // TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_* values that mean "5G NR on this connection".
        private const val OVERRIDE_NR_NSA = 3          // NR non-standalone
        private const val OVERRIDE_NR_NSA_MMWAVE = 4    // NR non-standalone, mmWave
        private const val OVERRIDE_NR_ADVANCED = 5      // NR advanced

        /**
         * Refined reading that honours "5G on LTE" (NSA): when the connection has been upgraded to 5G,
         * [networkType] stays LTE while [overrideNetworkType] is NR_NSA = 3 / NR_NSA_MMWAVE = 4 /
         * NR_ADVANCED = 5, so we report [NR].
         */
        fun fromDisplayInfo(networkType: Int, overrideNetworkType: Int): CellTech =
            if (overrideNetworkType == OVERRIDE_NR_NSA ||
                overrideNetworkType == OVERRIDE_NR_NSA_MMWAVE ||
                overrideNetworkType == OVERRIDE_NR_ADVANCED
            ) NR else fromNetworkType(networkType)
    }
}
