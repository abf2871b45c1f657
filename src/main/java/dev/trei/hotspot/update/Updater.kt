/*
 * Fetches an update manifest over HTTP and, when it advertises a newer version than the running
 * build, downloads the APK into the app cache, checks it and installs it through a shell. Both
 * public methods run their blocking work on the IO dispatcher, and downloadAndInstall takes the
 * manifest that checkForUpdate returns. Before any shell command runs, verifyArchive rejects an
 * APK whose package name differs from this app's, or whose signer set is empty or differs from the
 * installed app's. All HTTP goes through the injected connection factory, so the network can be
 * replaced by passing another factory.
 */
package dev.trei.hotspot.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import dev.trei.hotspot.control.ShellRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks a static `version.json` manifest for a newer build and, if found,
 * downloads the APK to cache and installs it by running `pm install -r`
 * through the given shell.
 */
class Updater(
    private val context: Context,
    private val currentVersionCode: Int,
    private val connection: (String) -> HttpURLConnection = {
        URL(it).openConnection() as HttpURLConnection
    },
) {

    /** Returns the manifest if it advertises a newer version, else null. */
    suspend fun checkForUpdate(): UpdateManifest? = withContext(Dispatchers.IO) {
        // httpGet throws on a non-2xx or non-JSON reply, so a failed request reaches the caller as
        // an exception rather than as a null meaning "no update".
        UpdateManifest.parse(httpGet(MANIFEST_URL))
            .takeIf { it.isNewerThan(currentVersionCode) }
    }

    suspend fun downloadAndInstall(manifest: UpdateManifest, shell: ShellRunner): Result<String> =
        withContext(Dispatchers.IO) {
            // runCatching turns any exception from the download, the verification or the install
            // check into a failed Result that carries it.
            runCatching {
                val tmpFile = File(context.cacheDir, "hotspot-update.apk")
                download(manifest.apkUrl, tmpFile)
                // Verification runs before any shell command, so a rejected file never reaches pm.
                verifyArchive(tmpFile)

                // Copy to a world-readable tmp path, then install from there.
                shell.exec("cp", tmpFile.absolutePath, "/data/local/tmp/hotspot-update.apk")
                shell.exec("chmod", "644", "/data/local/tmp/hotspot-update.apk")
                val result = shell.exec("pm", "install", "-r", "/data/local/tmp/hotspot-update.apk")
                // Cleanup runs before the install result is inspected, so it happens whether or
                // not pm succeeded.
                shell.exec("rm", "-f", "/data/local/tmp/hotspot-update.apk")
                tmpFile.delete()

                val output = (result.stdout + result.stderr).joinToString(" ").trim()
                // Failure needs both a failed exit and no "Success" text in the output, so a
                // nonzero exit whose output contains "Success" still counts as installed.
                if (!result.isSuccess && !output.contains("Success", ignoreCase = true)) {
                    // If the output is blank, the message falls back to the exit code, for example
                    // "pm install exit 1".
                    error(output.ifBlank { "pm install exit ${result.exitCode}" })
                }
                "installed ${manifest.versionName}"
            }
        }

    private fun verifyArchive(apk: File) {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: error("Downloaded update is not a valid APK.")
        check(archive.packageName == context.packageName) {
            "Downloaded update is for ${archive.packageName}, not ${context.packageName}."
        }
        val archiveSigners = signers(archive)
        val installedSigners = signers(pm.getPackageInfo(context.packageName, flags))
        // The signers are compared as sets, so their order does not matter. The emptiness check
        // stops an archive with no readable signers from matching an installed app whose signers
        // also came back empty.
        check(archiveSigners.isNotEmpty() && archiveSigners == installedSigners) {
            "Downloaded update is not signed with the installed app's certificate."
        }
    }

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<Signature> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null signing info or null signer array becomes an empty set, which verifyArchive
            // then rejects.
            info.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        } else {
            info.signatures?.toSet().orEmpty()
        }

    private fun download(url: String, dest: File) {
        val conn = connection(url).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        try {
            // The body is streamed straight into dest and replaces any earlier file with that
            // name.
            conn.inputStream.use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
        } finally {
            conn.disconnect()
        }
    }

    private fun httpGet(url: String): String {
        val conn = connection(url).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                // The error body is dropped when errorStream is null or the body is blank, which
                // leaves a message such as "HTTP 404" alone.
                val body = conn.errorStream
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    ?.takeIf { it.isNotBlank() }
                error("Update manifest request failed: HTTP $code${body?.let { " - $it" }.orEmpty()}")
            }

            val contentType = conn.contentType.orEmpty()
            // The check is case-insensitive, and any content type that contains "json" passes, for
            // example "application/json; charset=utf-8".
            if ("json" !in contentType.lowercase()) {
                val detected = contentType.ifBlank { "unknown content type" }
                error("Update manifest endpoint returned $detected instead of JSON.")
            }

            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val MANIFEST_URL = "https://updates.example/hotspot/version.json"
    }
}
