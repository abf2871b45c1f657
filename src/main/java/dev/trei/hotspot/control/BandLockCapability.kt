package dev.trei.hotspot.control

/**
 * Reports support when `global preferred_network_mode` can be read and holds a non-empty value
 * other than "null".
 */
class BandLockCapability(private val shell: ShellRunner) {

    fun isSupported(): Boolean {
        val result = shell.exec("settings", "get", "global", "preferred_network_mode")
        if (!result.isSuccess) return false
        val mode = result.stdout.firstOrNull()?.trim()
        // A literal "null" line counts as unset, the same as no output or a blank value.
        return !mode.isNullOrEmpty() && mode != "null"
    }
}
