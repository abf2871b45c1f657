package dev.trei.hotspot.control

/** Detects whether the root shell is available by running `id` and looking for `uid=0`. */
class RootCheck(private val shell: ShellRunner) {

    fun isRooted(): Boolean {
        val result = shell.exec("id")
        if (!result.isSuccess) return false
        // A failed exec means not rooted. Otherwise any stdout line containing uid=0 counts.
        return result.stdout.any { it.contains("uid=0") }
    }
}
