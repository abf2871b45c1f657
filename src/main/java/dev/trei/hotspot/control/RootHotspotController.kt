/*
 * Runs each hotspot operation as one shell command built by HotspotCommands, turning a non-zero
 * exit into a failed Result. Client listing tries softap-clients first and falls back to the ARP
 * table.
 */
package dev.trei.hotspot.control

/** Root-backed implementation of [HotspotController]. */
class RootHotspotController(private val shell: ShellRunner) : HotspotController {

    override fun startHotspot(config: HotspotConfig): Result<Unit> =
        runCommand(HotspotCommands.startSoftAp(config))

    override fun stopHotspot(): Result<Unit> =
        runCommand(HotspotCommands.stopSoftAp())

    override fun listClients(): List<HotspotClient> {
        // Try softap-clients first (MAC only, no IP). Fall back to the ARP table.
        val softAp = shell.exec(*HotspotCommands.softApClients().toTypedArray())
        if (softAp.isSuccess && softAp.stdout.isNotEmpty()) {
            val clients = ClientParsing.fromSoftApClients(softAp.stdout)
            // Successful output with no MAC lines gives an empty list, so control still falls
            // through to the ARP read.
            if (clients.isNotEmpty()) return clients
        }
        val arp = shell.exec(*HotspotCommands.readArpTable().toTypedArray())
        if (arp.isSuccess) {
            // Prefix match keeps rows for any device such as wlan0 or wlan1.
            return ClientParsing.fromArp(arp.stdout, "wlan")
        }
        return emptyList()
    }

    override fun setPreferredNetworkMode(mode: NetworkMode): Result<Unit> =
        runCommand(HotspotCommands.setPreferredNetworkMode(mode))

    private fun runCommand(command: List<String>): Result<Unit> {
        val result = shell.exec(*command.toTypedArray())
        return if (result.isSuccess) {
            Result.success(Unit)
        } else {
            // Non-blank stderr lines are joined with "; ", and blank stderr becomes e.g. "exit 1".
            val reason = result.stderr.joinToString("; ").ifBlank { "exit ${result.exitCode}" }
            Result.failure(IllegalStateException(reason))
        }
    }
}
