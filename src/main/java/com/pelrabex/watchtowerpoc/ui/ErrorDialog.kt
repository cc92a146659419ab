/*
 * Shows a modal alert for an error and composes nothing when the error is null. The title, summary
 * and optional details are both displayed and joined into one clipboard string, so the copied text
 * matches the shown text. OK and outside dismissal call onDismiss, while Copy only copies and
 * leaves the dialog open.
 */
package com.pelrabex.watchtowerpoc.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import com.pelrabex.watchtowerpoc.util.UserFeedback

@Composable
fun ErrorDialog(
    error: ErrorDetails?, onDismiss: () -> Unit
) {
    // The dialog stays visible until the caller passes null, because onDismiss does not hide it by
    // itself.
    if (error == null) return

    val context = LocalContext.current
    // Sections are separated by one blank line, so an error without details copies as title, blank
    // line, summary.
    val copyText = buildString {
        append(error.title)
        append("\n\n")
        append(error.summary)
        val details = error.details
        if (details != null) {
            append("\n\n")
            append(details)
        }
    }

    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        TextButton(onClick = onDismiss) {
            Text("OK")
        }
    }, dismissButton = {
        TextButton(onClick = {
            UserFeedback.copyToClipboard(
                context, "watchtower_error", copyText
            )
        }) {
            Text("Copy")
        }
    }, title = { Text(error.title) }, text = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            Text(error.summary)
            val details = error.details
            if (details != null) {
                // Details appear in small monospace text, and the scrolling column keeps long
                // details inside the dialog.
                Text(
                    text = details,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
                )
            }
        }
    })
}
