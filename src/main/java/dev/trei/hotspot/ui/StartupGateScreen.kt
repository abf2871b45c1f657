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
                // Only the footer depends on checking. The body lines below are the same in both
                // states.
                TermInput(text = "waiting for response", caret = true, hint = "ctrl+c")
            } else {
                TermInput(text = "action required", caret = false, placeholder = "check status or open the support link")
            }
        },
    ) {
        TermLine("root@hotspot:~# hotspotctl runtime-config", Term.gray)
        Spacer(Modifier.padding(top = 6.dp))
        // This status line always shows, even once checking is false and the footer asks for
        // action.
        TermStatus("..", Term.amber, "checking appliance config")
    }
}
