package dev.trei.hotspot.control

/**
 * Quoting-safe assembly of a single command line for a root `su` shell.
 *
 * libsu runs commands through the shell, so every token that is not a bare argument is
 * single-quoted. A single quote inside a token (e.g. a passphrase) is closed, escaped, and
 * reopened with `'\''`.
 */
object ShellCommandLine {

    private const val SAFE_CHARS = "-_./=:@%+,"

    fun build(tokens: List<String>): String = tokens.joinToString(" ") { quote(it) }

    /** Always quotes unless the token is a bare argument token (plain alphanumerics and SAFE_CHARS). */
    fun quote(token: String): String {
        if (token.isNotEmpty() && token.all { it.isLetterOrDigit() || it in SAFE_CHARS }) {
            return token
        }
        // For example, it's becomes 'it'\''s'. An empty token becomes '' so it still counts as one
        // argument.
        return "'" + token.replace("'", "'\\''") + "'"
    }
}
