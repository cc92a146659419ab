/*
 * Shows an error-colored card listing missing permissions, or emits nothing when none are missing.
 * Permission strings become readable labels through AppPermissions. One button runs the caller's
 * request flow, and the other opens the app's system settings page.
 */
package com.pelrabex.watchtowerpoc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelrabex.watchtowerpoc.permissions.AppPermissions

fun defaultPoiPermissions(): Array<String> = AppPermissions.requiredPoiPermissions()

@Composable
fun PermissionBanner(
    missingPermissions: List<String>,
    onRequestPermissions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before any UI is emitted means an empty list takes no space in the layout.
    if (missingPermissions.isEmpty()) return

    val context = LocalContext.current
    // Deduplication runs after mapping to labels, so permissions sharing a label are listed once,
    // e.g. labels A, A, B give "A, B".
    val missingLabels =
        missingPermissions.map(AppPermissions::label).distinct().joinToString(", ")

    Card(
        modifier = modifier.fillMaxWidth(),
        colors =
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
            ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Permissions needed",
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "This app needs $missingLabels to work. Without them, submit and photos may fail.",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(onClick = onRequestPermissions) {
                Text("Grant permissions")
            }
            // Uses the context read above, because onClick runs outside composition, where
            // LocalContext cannot be read.
            OutlinedButton(onClick = { AppPermissions.openAppSettings(context) }) {
                Text("Open app settings")
            }
        }
    }
}
