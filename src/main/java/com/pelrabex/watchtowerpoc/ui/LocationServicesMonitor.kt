package com.pelrabex.watchtowerpoc.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrabex.watchtowerpoc.permissions.AppPermissions

/**
 * Location permission and services, read again when the activity resumes (back from a settings
 * page or a permission prompt) and when the device's location providers change.
 */
@Composable
fun rememberLocationServicesState(): LocationServicesState {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    fun read() = LocationServicesState(
        permissionGranted = AppPermissions.hasFineLocation(context),
        servicesEnabled = AppPermissions.isLocationEnabled(context),
    )
    var state by remember { mutableStateOf(read()) }

    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) state = read()
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                state = read()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The providers broadcast comes from the system, so the receiver must be exported.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
            ContextCompat.RECEIVER_EXPORTED,
        )
        LocationServicesMonitorCleanup(
            lifecycleOwner, observer, context, receiver,
        )
    }
    return state
}

/** Nothing when location is ready; else the blocker and the settings page that fixes it. */
@Composable
fun LocationServicesBanner(state: LocationServicesState) {
    val blocker = state.blocker ?: return
    val context = LocalContext.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(blocker, style = MaterialTheme.typography.bodyMedium)
            if (!state.permissionGranted) {
                BorderedMenuButton("Open app settings", { AppPermissions.openAppSettings(context) })
            } else {
                BorderedMenuButton("Open location settings", { AppPermissions.openLocationSettings(context) })
            }
        }
    }
}
