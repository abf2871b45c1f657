/*
 * Applies the startup gate for the running version and calls exactly one of the two callbacks.
 */
package dev.trei.hotspot.config

class HotspotStartupGateController(private val currentVersionCode: Int) {
    /**
     * Returns true when startup is blocked; a blank message is replaced by a default text.
     */
    fun runIfAllowed(
        config: HotspotRuntimeConfig,
        onBlocked: (message: String) -> Unit,
        onAllowed: () -> Unit,
    ): Boolean = when (config.startupGate(currentVersionCode)) {
        HotspotStartupGate.Allow -> {
            onAllowed()
            false
        }
        else -> {
            onBlocked(config.message.ifBlank { "Hotspot Station is temporarily unavailable." })
            true
        }
    }
}
