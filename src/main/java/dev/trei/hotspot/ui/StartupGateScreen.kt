/*
 * Terminal-styled startup screens built from the shared Term helpers; none holds state, so the
 * caller picks which one to show. StartupGateScreen keeps a fixed body and switches only its
 * footer on checking, while the checking and blocked screens use TerminalScaffold with fixed
 * titles.
 */
package dev.trei.hotspot.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun StartupGateScreen(
    title: String,
    checking: Boolean,
) {
    TerminalShell(
        title = title,
        modifier = Modifier.fillMaxSize(),
        footer = {
            if (checking) {
                // While checking, the footer shows a caret and an interrupt hint.
                TermInput(text = "waiting for response", caret = true, hint = "ctrl+c")
            } else {
                TermInput(text = "action required", caret = false, placeholder = "check status or open the support link")
            }
        },
    ) {
        TermLine("root@hotspot:~# hotspotctl runtime-config", Term.gray)
        // Padding on an empty Spacer acts as a 6dp vertical gap.
        Spacer(Modifier.padding(top = 6.dp))
        TermStatus("..", Term.amber, "checking appliance config")
    }
}

@Composable
fun StartupCheckingScreen() {
    TerminalScaffold(title = "hotspot-station :: config") {
        TermLine("[GET]  cloud.config.bands", Term.greenDim)
        TermStatus("WAIT", Term.amber, "hosted device configuration is being read")
    }
}

@Composable
fun StartupBlockedScreen(message: String) {
    TerminalScaffold(title = "hotspot-station :: paused") {
        TermLine("root@hotspot:~# hotspotctl runtime-config", Term.gray)
        Spacer(Modifier.padding(top = 6.dp))
        // The caller's message is shown verbatim after the STOP tag.
        TermStatus("STOP", Term.red, message)
        Spacer(Modifier.padding(top = 6.dp))
        TermLine(
            text = "Local settings remain on this device.",
            color = Term.greenDim,
        )
        TermLine(
            text = "The appliance will resume after hosted config is cleared.",
            color = Term.greenDim,
        )
    }
}
