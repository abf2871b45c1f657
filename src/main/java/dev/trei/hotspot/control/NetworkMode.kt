package dev.trei.hotspot.control

/**
 * Modem network mode, set via the `settings` CLI (`global preferred_network_mode`).
 *
 * - [NR_ONLY] — value 23.
 * - [NR_PREFERRED] — value 33.
 * - [DEFAULT] — value 0.
 */
enum class NetworkMode(val preferredModeValue: Int) {
    /**
     * Written as decimal text, e.g. "23", by HotspotCommands.setPreferredNetworkMode.
     */
    NR_ONLY(23),
    NR_PREFERRED(33),
    DEFAULT(0),
}
