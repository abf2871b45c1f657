/*
 * Runs a self-update screen: on entry it asks for a newer build, then lets the user install it
 * through a root shell runner, with retry after a failure. One remembered state value drives the
 * body; the check effect and the install coroutine both write to it, and the `when` block draws
 * one status line and its buttons for each case. A counter passed as the effect key restarts the
 * check. A failed install keeps its manifest, so retry reinstalls the same version, and failures
 * of either step are reported as non-fatal before the failed state shows.
 */
package dev.trei.hotspot.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.trei.hotspot.BuildConfig
import dev.trei.hotspot.R
import dev.trei.hotspot.control.LibSuShellRunner
import dev.trei.hotspot.reporting.HotspotIssueReporter
import dev.trei.hotspot.update.UpdateManifest
import dev.trei.hotspot.update.Updater
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun UpdateScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recomposition reuses one Updater. The version code must match the build shown
    // in the header line below.
    val updater = remember { Updater(context.applicationContext, BuildConfig.VERSION_CODE) }

    var state by remember { mutableStateOf<UpdateUi>(UpdateUi.Checking) }
    // Only the retry button changes this counter; each change restarts the effect keyed on it, so
    // going from 0 to 1 runs a second check.
    var checkAttempt by remember { mutableIntStateOf(0) }

    fun installUpdate(m: UpdateManifest) {
        // Set before launching, so the next recomposition swaps the install button for the
        // progress line.
        state = UpdateUi.Installing
        scope.launch {
            // A fresh runner is made for each attempt. The success value becomes the Done message,
            // and on failure the manifest is stored in the retry so the same version is installed
            // again.
            updater.downloadAndInstall(m, LibSuShellRunner())
                .onSuccess { state = UpdateUi.Done(it) }
                .onFailure {
                    HotspotIssueReporter.reportNonFatal("update.install_failure", it)
                    state = UpdateUi.Failed(R.string.update_install_failed, UpdateRetry.Install(m))
                }
        }
    }

    // Runs on first composition and again whenever the attempt counter changes; leaving the screen
    // cancels it.
    LaunchedEffect(checkAttempt) {
        // The reset is needed on retry so the failed view gives way to the checking line.
        state = UpdateUi.Checking
        runCatching { updater.checkForUpdate() }
            .onSuccess { m -> state = if (m == null) UpdateUi.UpToDate else UpdateUi.Available(m) }
            .onFailure {
                // Leaving the screen cancels the check; that is no failure.
                if (it is CancellationException) throw it
                HotspotIssueReporter.reportNonFatal("update.check_failure", it)
                state = UpdateUi.Failed(R.string.update_check_failed, UpdateRetry.Check)
            }
    }

    TerminalScaffold(title = "hotspot-station :: update") {
        TermLine("root@hotspot:~# hotspotctl self-update", Term.gray)
        TermLine("current  v2026.10.27 (build 4939)", Term.greenDim)
        Spacer(Modifier.padding(top = 8.dp))

        // Binding the state to `s` lets smart casts reach each case's fields.
        when (val s = state) {
            is UpdateUi.Checking -> TermStatus("..", Term.amber, "querying update channel…")
            is UpdateUi.UpToDate -> TermStatus("OK", Term.green, "already up to date")
            is UpdateUi.Available -> {
                TermStatus("OK", Term.cyan, "available  v${s.manifest.versionName} (build ${s.manifest.versionCode})")
                // Blank notes print no line at all.
                if (s.manifest.notes.isNotBlank()) {
                    TermLine("  notes: ${s.manifest.notes}", Term.greenDim)
                }
                Spacer(Modifier.padding(top = 10.dp))
                TermButton("install v${s.manifest.versionName}", Modifier.fillMaxWidth(), Term.green) {
                    installUpdate(s.manifest)
                }
            }
            is UpdateUi.Installing -> TermStatus("..", Term.amber, "downloading & installing (root)…")
            is UpdateUi.Done -> TermStatus("OK", Term.green, s.message)
            is UpdateUi.Failed -> {
                TermStatus("FAIL", Term.red, stringResource(s.messageRes))
                Spacer(Modifier.padding(top = 10.dp))
                TermButton(stringResource(R.string.retry), Modifier.fillMaxWidth(), Term.amber) {
                    // A check retry bumps the counter instead of calling the check directly,
                    // because the check lives in the effect. An install retry calls installUpdate
                    // again with the kept manifest.
                    when (val retry = s.retry) {
                        is UpdateRetry.Check -> checkAttempt++
                        is UpdateRetry.Install -> installUpdate(retry.manifest)
                    }
                }
            }
        }
        Spacer(Modifier.padding(top = 12.dp))
        // Back is drawn below every state, including while an install runs.
        TermButton("back", Modifier.fillMaxWidth(), Term.gray, onBack)
    }
}
