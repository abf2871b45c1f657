package dev.trei.hotspot.control

import android.util.Log
import com.topjohnwu.superuser.Shell

/**
 * Production [ShellRunner] backed by libsu. Runs command argument lists in a root shell; when
 * [rootControlsEnabled] is false, nothing is executed.
 */
class LibSuShellRunner(
    private val rootControlsEnabled: Boolean = true,
) : ShellRunner {

    override fun exec(vararg commands: String): ShellResult {
        // Returns before any root shell opens. Exit 126 makes isSuccess false, so callers see a
        // failure.
        if (!rootControlsEnabled) {
            return ShellResult(
                exitCode = 126, // "command cannot be run" — root not permitted in this build
                stdout = emptyList(),
                stderr = listOf("root controls disabled for this build"),
            )
        }
        val line = ShellCommandLine.build(commands.toList())
        val result = Shell.cmd(line).exec()
        if (!result.isSuccess) {
            // Only the first token is logged, cut at a space and 80 chars, so later arguments such
            // as the password stay out of the log.
            val tool = commands.firstOrNull()?.trim()?.substringBefore(' ')?.take(80)
            Log.w("HotspotShell", "shell exit=${result.code} for '${tool.orEmpty().ifBlank { "unknown" }}'")
        }
        return ShellResult(
            exitCode = if (result.isSuccess) 0 else result.code,
            stdout = result.out,
            stderr = result.err,
        )
    }
}
