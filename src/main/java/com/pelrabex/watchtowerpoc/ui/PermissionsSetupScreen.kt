/*
 * Shows an app setup screen that works out which of the required POI permissions are still
 * missing, lets the user request them all at once or open the app's settings, and calls onComplete
 * once none are missing. The missing list sits in remembered state. It is refreshed after each
 * permission request returns and watched by a LaunchedEffect that fires the callback. When nothing
 * is missing the screen draws no UI.
 */
package com.pelrabex.watchtowerpoc.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelrabex.watchtowerpoc.permissions.AppPermissions

@Composable
fun PermissionsSetupScreen(
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Computed only on first composition, so permissions granted from the system settings page are
    // not seen until a launcher result comes back or this composable is removed from composition
    // and added again.
    var missing by remember {
        mutableStateOf(AppPermissions.missing(context, *AppPermissions.requiredPoiPermissions()))
    }
    var completed by remember { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The result map is ignored and the real grant state is queried again, so permissions that
        // were denied or only partly granted stay in missing.
        missing = AppPermissions.missing(context, *AppPermissions.requiredPoiPermissions())
    }

    // Keyed on missing, so the effect runs again each time a list that differs from the previous
    // one is assigned.
    LaunchedEffect(missing) {
        // The completed flag stops onComplete from being called a second time, for example if
        // missing is empty on several runs of the effect.
        if (!completed && missing.isEmpty()) {
            completed = true
            onComplete()
        }
    }

    // This return comes after the effect is registered, so the effect still sees an empty list and
    // calls onComplete while the screen draws nothing.
    if (missing.isEmpty()) return

    Scaffold(
        modifier = modifier,
        topBar = { WatchtowerTopBar("App setup") },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Permissions", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Watchtower POI needs these before you can log in or submit waypoints.",
                style = MaterialTheme.typography.bodyMedium,
            )

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each row checks its own permission directly instead of reading missing, and
                    // is re-evaluated on every recomposition.
                    permissionRow("Location", "Required to claim your device and tag waypoint GPS.", AppPermissions.hasFineLocation(context))
                    permissionRow("Camera", "Required to scan the login QR code and take POI photos.", AppPermissions.hasCamera(context))
                    permissionRow("Photos", "Required to pick existing photos and panorama imports.", AppPermissions.hasMediaRead(context))
                }
            }

            if (missing.isNotEmpty()) {
                Text(
                    "Still needed: ${missing.joinToString { AppPermissions.label(it) }}",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            BorderedMenuButton(
                label = "Grant all permissions",
                onClick = {
                    permissionLauncher.launch(AppPermissions.requiredPoiPermissions())
                },
            )
            OutlinedButton(
                onClick = { AppPermissions.openAppSettings(context) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Open app settings")
            }
        }
    }
}

/**
 * Draws one status line, coloured primary when granted and error when required, above a smaller
 * detail line.
 */
@Composable
private fun permissionRow(
    title: String,
    detail: String,
    granted: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            if (granted) "$title — granted" else "$title — required",
            color = if (granted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(detail, style = MaterialTheme.typography.bodySmall)
    }
}
