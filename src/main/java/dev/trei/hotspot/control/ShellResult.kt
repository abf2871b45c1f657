/*
 * Shell command output; success means exit code exactly 0.
 */
package dev.trei.hotspot.control

data class ShellResult(
    val exitCode: Int,
    val stdout: List<String>,
    val stderr: List<String>,
) {
    val isSuccess: Boolean get() = exitCode == 0
}
