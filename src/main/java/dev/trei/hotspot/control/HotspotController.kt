package dev.trei.hotspot.control

/** Abstraction over hotspot control. */
interface HotspotController {
    /**
     * Starts the software access point with [config]. Failures are reported through the returned
     * [Result].
     */
    fun startHotspot(config: HotspotConfig): Result<Unit>

    fun stopHotspot(): Result<Unit>

    /**
     * There is no Result here, so a failed read surfaces as an empty list in
     * RootHotspotController.
     */
    fun listClients(): List<HotspotClient>

    /**
     * Sets the modem's preferred network mode (23 NR-only / 33 NR-preferred / 0 = default).
     */
    fun setPreferredNetworkMode(mode: NetworkMode): Result<Unit>
}
