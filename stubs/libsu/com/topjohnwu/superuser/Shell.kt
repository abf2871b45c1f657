// Stand-in for libsu's com.topjohnwu.superuser.Shell, which no registry serves. It keeps only the
// members Hotspot Station calls, and really runs each command line through `sh -c`, returning the
// exit code and the stdout/stderr lines. There is no su here: the shell runs as this process's user,
// and the builder's flags and timeout are accepted but not acted on.
package com.topjohnwu.superuser

import kotlin.concurrent.thread

abstract class Shell {
    class Builder private constructor() {
        fun setFlags(flags: Int): Builder = this

        fun setTimeout(seconds: Long): Builder = this

        companion object {
            @JvmStatic fun create(): Builder = Builder()
        }
    }

    class Result(val code: Int, val out: List<String>, val err: List<String>) {
        val isSuccess: Boolean get() = code == 0
    }

    class Job(private val line: String) {
        fun exec(): Result {
            // Each exec starts a fresh sh, so a cd or variable set by one cmd does not carry to
            // the next, unlike libsu's reused main shell.
            val process = ProcessBuilder("sh", "-c", line).start()
            process.outputStream.close()
            var err = emptyList<String>()
            val errReader = thread { err = process.errorStream.bufferedReader().readLines() }
            val out = process.inputStream.bufferedReader().readLines()
            errReader.join()
            return Result(process.waitFor(), out, err)
        }
    }

    companion object {
        @JvmStatic var enableVerboseLogging = false

        @JvmStatic fun setDefaultBuilder(builder: Builder) = Unit

        @JvmStatic fun cmd(vararg commands: String): Job = Job(commands.joinToString("\n"))
    }
}
