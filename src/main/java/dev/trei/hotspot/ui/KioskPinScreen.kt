/*
 * Compose screen that keeps kiosk mode locked until the right PIN is typed. It remembers the typed
 * entry and an error flag across recompositions. The unlock button compares the entry with
 * expectedPin, calling onUnlocked on a match and setting the error flag otherwise. Cancel goes
 * straight to onCancel.
 */
package dev.trei.hotspot.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun KioskPinScreen(expectedPin: String, onUnlocked: () -> Unit, onCancel: () -> Unit) {
    // Starts empty on first composition. The check is plain string equality, so spacing, case and
    // length must match expectedPin exactly.
    var entry by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }

    TerminalScaffold(title = "hotspot-station :: locked") {
        TermLine("root@hotspot:~# unlock --pin", Term.gray)
        Spacer(Modifier.padding(top = 6.dp))
        // Each edit also clears error, so the FAIL line shows only until the next keystroke after
        // a wrong try.
        TermField(
            label = "pin",
            value = entry,
            onValueChange = { entry = it; error = false },
            modifier = Modifier.fillMaxWidth(),
            isPassword = true,
        )
        if (error) {
            Spacer(Modifier.padding(top = 4.dp))
            TermStatus("FAIL", Term.red, "incorrect pin")
        }
        Spacer(Modifier.padding(top = 10.dp))
        TermButton(
            label = "unlock",
            onClick = {
                if (entry == expectedPin) onUnlocked() else {
                    // A wrong PIN keeps the typed entry rather than clearing it.
                    error = true
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        TermButton(
            label = "cancel",
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
            color = Term.gray,
        )
    }
}
