package dev.trei.hotspot.control

/**
 * Executes a single command (as an argv list) in a shell. Production: root via libsu.
 */
fun interface ShellRunner {
    /**
     * Each vararg is one argument token, not a shell string.
     */
    fun exec(vararg commands: String): ShellResult
}
