/*
 * Compose screen for when superuser access is missing: it prints a fixed terminal-style failure
 * transcript with an explanation and offers a single button. It holds no state, so the caller's
 * onGrantRoot decides what follows.
 */
package dev.trei.hotspot.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RootGateScreen(onGrantRoot: () -> Unit) {
    TerminalScaffold(title = "hotspot-station :: auth") {
        TermLine("root@hotspot:~# sudo hotspotctl start", Term.gray)
        Spacer(Modifier.padding(top = 6.dp))
        // Always rendered as static text and not driven by a checked result here.
        TermStatus("FAIL", Term.red, "superuser access denied")
        Spacer(Modifier.padding(top = 6.dp))
        TermLine("Hotspot Station drives the device soft-AP and needs", Term.greenDim)
        TermLine("root (su / Magisk) to run. Grant the prompt to continue.", Term.greenDim)
        Spacer(Modifier.padding(top = 14.dp))
        // The only action on this screen, with no cancel or exit path.
        TermButton(
            label = "request superuser",
            onClick = onGrantRoot,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
