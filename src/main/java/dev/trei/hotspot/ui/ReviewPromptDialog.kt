package dev.trei.hotspot.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun ReviewPromptDialog(
    onDismiss: () -> Unit,
    onSendFeedback: () -> Unit,
) {
    // onDismiss handles both back or outside taps and "Not now", so the caller cannot tell them
    // apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Enjoying Hotspot Station?") },
        text = { Text("Your feedback helps us improve.") },
        confirmButton = {
            TextButton(onClick = onSendFeedback) {
                Text("Send feedback")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Not now")
            }
        },
    )
}
