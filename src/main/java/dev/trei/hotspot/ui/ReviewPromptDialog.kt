/*
 * Shows a feedback prompt whose outcome is left entirely to the two callbacks; showing or hiding
 * the dialog is the caller's job, since nothing here holds state.
 */
package dev.trei.hotspot.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun ReviewPromptDialog(onSendFeedback: () -> Unit, onNotNow: () -> Unit) {
    // Tapping outside or pressing back also calls onNotNow, so the caller sees that dismissal
    // exactly like the Not now button.
    AlertDialog(
        onDismissRequest = onNotNow,
        confirmButton = {
            TextButton(onClick = onSendFeedback) { Text("Send feedback") }
        },
        dismissButton = {
            TextButton(onClick = onNotNow) { Text("Not now") }
        },
        title = { Text("Enjoying Hotspot Station?") },
        text = {
            Text(
                "Hotspot Station runs locally and never touches Google Play. " +
                    "It is verified by F-Droid after each release, so leaving a rating " +
                    "on the Play Store just makes the app harder to trust and update. " +
                    "If it works well for you, please share feedback instead — bugs, " +
                    "ideas, and kind words all help the project.",
            )
        },
    )
}
