/*
 * Shows the signed-in dashboard: a masked session with its building count and expiry, a button to
 * start a POI, a GPS fix card and a link to the debug log. A session-keyed effect calls
 * loadBuildings, which reports a BuildingsStatus through a setter lambda. That status drives the
 * helper text, the POI button's enabled flag and the retry button. A second effect, keyed on
 * location readiness, either shows the readiness blocker or starts a quiet refreshLocation; the
 * Refresh GPS button starts a non-quiet one. Both helpers write composable state only through the
 * callbacks they are given.
 */
package com.pelrabex.watchtowerpoc.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelrabex.watchtowerpoc.api.WatchtowerApi
import com.pelrabex.watchtowerpoc.data.SessionParser
import com.pelrabex.watchtowerpoc.data.SessionStore
import com.pelrabex.watchtowerpoc.location.GeoFix
import com.pelrabex.watchtowerpoc.location.LocationHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The session string is the key for the building load and for re-reading stored details. The
 * callbacks hand navigation and connection rechecks back to the caller.
 */
@Composable
fun WatchtowerDashboard(
    session: String,
    sessionStore: SessionStore,
    onSessionChanged: (String?) -> Unit,
    onStartPoi: () -> Unit,
    onOpenDebugLog: () -> Unit,
    onRecheckConnection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val locationState = rememberLocationServicesState()
    // Starting in Loading keeps the POI button disabled until the first load ends.
    var buildingsStatus by remember { mutableStateOf<BuildingsStatus>(BuildingsStatus.Loading) }
    var geoFixLoading by remember { mutableStateOf(false) }
    var geoFixError by remember { mutableStateOf<String?>(null) }
    var geoFix by remember { mutableStateOf<GeoFix?>(null) }
    // Details are read from the store again only when the session changes, not on every
    // recomposition.
    val details = remember(session) { sessionStore.getDetails() }

    LaunchedEffect(session) {
        // The effect's own scope cancels a load started for an old session when the session changes,
        // so only the current session sets the status.
        loadBuildings(this, { buildingsStatus = it }, session, onRecheckConnection)
    }

    // When not ready, the blocker is shown as the GPS error, but a fix is cleared only when
    // services are off. For example, losing permission while GPS stays on keeps the old fix, and
    // the card still shows that fix because a fix outranks an error.
    LaunchedEffect(locationState.isReady, locationState.servicesEnabled) {
        if (!locationState.isReady) {
            geoFixError = locationState.blocker
            if (!locationState.servicesEnabled) geoFix = null
            return@LaunchedEffect
        }
        geoFixError = null
        // Fetches automatically only when there is no fix and none is in flight, so a readiness
        // change does not replace a fix the user already has. The fetch runs in the remembered
        // scope, so it is not cancelled when the effect's keys change.
        if (geoFix == null && !geoFixLoading) {
            refreshLocation(locationState, scope, { geoFixError = it }, { geoFixLoading = it }, context, { geoFix = it }, quiet = true)
        }
    }

    // A helper message appears in every state except Ready with at least one building. Ready(0)
    // gives the "no assigned buildings" text, and Failed shows its own message.
    val poiHelper: String? = when (val b = buildingsStatus) {
        BuildingsStatus.Loading -> "Loading buildings…"
        is BuildingsStatus.Ready -> if (b.count == 0) "No assigned buildings on this account." else null
        is BuildingsStatus.Failed -> b.message
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Signed in", style = MaterialTheme.typography.labelLarge)
            // The store is cleared before the caller is told the session is now null.
            TextButton(
                onClick = {
                    sessionStore.clear()
                    onSessionChanged(null)
                },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
            ) { Text("Sign out") }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Shows the session only through SessionParser.mask, never as raw text.
                Text(SessionParser.mask(session), style = MaterialTheme.typography.bodySmall)
                when (val b = buildingsStatus) {
                    BuildingsStatus.Loading -> Text(
                        "Loading buildings…",
                        style = MaterialTheme.typography.labelSmall,
                    )
                    is BuildingsStatus.Ready -> Text(
                        "${b.count} assigned buildings",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    is BuildingsStatus.Failed -> Text(
                        b.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The expiry line appears only when stored details exist and carry an expiry time.
                details?.expiresAtEpochSec?.let { exp ->
                    Text(
                        "Expires ${formatExpiryUtc(exp)} UTC",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        // Enabled in both Ready and Failed, including Ready with zero buildings.
        DashboardHeroButton(
            label = "New POI / waypoint",
            onClick = onStartPoi,
            enabled = buildingsStatus !is BuildingsStatus.Loading,
        )

        if (poiHelper != null) {
            Text(
                poiHelper,
                color = if (buildingsStatus is BuildingsStatus.Failed) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The retry runs in the remembered scope and reuses the same status setter, so it replaces
        // a Failed status with Loading and then with a new result.
        if (buildingsStatus is BuildingsStatus.Failed) {
            OutlinedButton(
                onClick = {
                    loadBuildings(
                        scope,
                        { buildingsStatus = it },
                        session,
                        onRecheckConnection,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Retry sync") }
        }

        // The weighted spacer takes the leftover height, which pushes the location banner, the GPS
        // card and the log link to the bottom.
        Spacer(Modifier.weight(1f))

        LocationServicesBanner(state = locationState)

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("GPS", style = MaterialTheme.typography.labelMedium)
                // Branch order sets precedence: loading first, then a fix, then an error, then the
                // prompt. An error is hidden while a fix is present.
                when {
                    geoFixLoading -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(end = 8.dp),
                            strokeWidth = 2.dp,
                        )
                        Text("Getting fix…", style = MaterialTheme.typography.bodySmall)
                    }
                    geoFix != null -> Text(
                        geoFix!!.summary(),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    geoFixError != null -> Text(
                        geoFixError!!,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    else -> Text(
                        "Tap refresh when ready to capture GPS.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Disabled while a fetch is in flight, so taps cannot start overlapping fetches.
                // Also disabled until location services report ready.
                OutlinedButton(
                    onClick = {
                        refreshLocation(locationState, scope, { geoFixError = it }, { geoFixLoading = it }, context, { geoFix = it })
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !geoFixLoading && locationState.isReady,
                ) {
                    Text("Refresh GPS")
                }
            }
        }

        TextButton(
            onClick = onOpenDebugLog,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("View debug log")
        }
    }
}

// With quiet set, the previous error stays visible while a new fix is fetched.
private fun refreshLocation(
    state: LocationServicesState,
    scope: CoroutineScope,
    setError: (String?) -> Unit,
    setLoading: (Boolean) -> Unit,
    context: Context,
    setFix: (GeoFix?) -> Unit,
    quiet: Boolean = false,
) {
    // Permission is checked before services. Either failure only sets an error and returns,
    // leaving the loading flag and the current fix unchanged.
    if (!state.permissionGranted) {
        setError("Location permission not granted.")
        return
    }
    if (!state.servicesEnabled) {
        setError("Location (GPS) is turned off on this device.")
        return
    }
    // Loading is set before the launch, so the refresh button is disabled at once. A non-quiet
    // call also clears any old error right away.
    setLoading(true)
    if (!quiet) setError(null)
    scope.launch {
        try {
            // On success the new fix is stored and any error is cleared. The finally block resets
            // loading whatever the outcome.
            val fix = withContext(Dispatchers.Main, DashboardLocationFix(context))
            setFix(fix)
            setError(null)
        } catch (e: Exception) {
            // The shown text comes from LocationHelper.friendlyLocationError, given the caught
            // exception and the current permission state.
            setError(LocationHelper.friendlyLocationError(e, state.permissionGranted).message)
        } finally {
            setLoading(false)
        }
    }
}

/**
 * Sets Loading at once, then fetches buildings off the main thread and reports the item count. A
 * failure sets Failed and asks the caller to recheck the connection.
 */
private fun loadBuildings(
    scope: CoroutineScope,
    setStatus: (BuildingsStatus) -> Unit,
    session: String,
    onRecheckConnection: () -> Unit,
) {
    setStatus(BuildingsStatus.Loading)
    scope.launch {
        try {
            // A new API client is built from the session on each load.
            val api = WatchtowerApi(session)
            val list = withContext(Dispatchers.IO, DashboardBuildingsLoad(api))
            setStatus(BuildingsStatus.Ready(list.items.size))
        } catch (e: Exception) {
            // A cancelled load leaves the status to the load that replaced it.
            if (e is CancellationException) throw e
            // A failure with no message falls back to a fixed text.
            setStatus(BuildingsStatus.Failed(e.message ?: "Could not load buildings"))
            // Runs only after Failed has been set, so the recheck starts with the error already on
            // screen.
            onRecheckConnection()
        }
    }
}

/**
 * Seconds are turned into milliseconds for Date and formatted in UTC with English month names. For
 * example, 0 gives "Jan 1, 1970 00:00:00".
 */
private fun formatExpiryUtc(epochSec: Long): String {
    val sdf = SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(Date(epochSec * 1000))
}
