/*
 * Picks what the Watchtower home screen shows from a remembered health-check result and the
 * session supplied by the caller: a spinner, an offline error with a retry button, a login claim
 * flow, or the dashboard. A health check runs once when the screen first enters composition and
 * can be rerun from the retry button or the dashboard's recheck callback. Because the result and
 * the in-flight flag are Compose state, each change recomposes the screen and picks the view
 * again. A new session from the claim flow or the dashboard is handed back to the caller through
 * onSessionChanged.
 */
package com.pelrabex.watchtowerpoc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrabex.watchtowerpoc.api.HealthCheckResult
import com.pelrabex.watchtowerpoc.api.WatchtowerHealth
import com.pelrabex.watchtowerpoc.data.SessionStore
import kotlinx.coroutines.launch

@Composable
fun WatchtowerHome(
    session: String?,
    sessionStore: SessionStore,
    onSessionChanged: (String?) -> Unit,
    onStartPoi: () -> Unit,
    onOpenDebugLog: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    var health by remember { mutableStateOf<HealthCheckResult?>(null) }
    var healthChecking by remember { mutableStateOf(false) }

    // Starts a health check unless one is already running.
    fun refreshHealth() {
        // The flag check means repeated taps on Retry or recheck while a check is running start no
        // second coroutine.
        if (healthChecking) return
        healthChecking = true
        scope.launch {
            try {
                health = WatchtowerHealth.check()
            } finally {
                // Clearing the flag in finally keeps refreshes possible even if check throws or
                // the scope is cancelled; in that case health keeps its previous value.
                healthChecking = false
            }
        }
    }

    LaunchedEffect(Unit) {
        refreshHealth()
    }

    // Branch order matters: the spinner shows only before any result exists, so during a later
    // refresh the previous result still decides the view. For example, with an unreachable result
    // and a retry in flight, the Offline view with the old message stays up. On the first frame
    // the effect has not yet set the flag, so the gate briefly falls through to Ready or Login.
    val gate = when {
        health == null && healthChecking -> HomeGate.Checking
        // The non-null assertion holds because this branch matches only when health is non-null.
        health?.reachable == false -> HomeGate.Offline(health!!.message)
        session != null -> HomeGate.Ready(session)
        else -> HomeGate.Login
    }

    Scaffold(
        modifier = modifier,
        topBar = { WatchtowerTopBar("App") },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (gate) {
                HomeGate.Checking -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.padding(end = 12.dp))
                    Text(
                        text = "Checking Watchtower…",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }

                is HomeGate.Offline -> {
                    Text(
                        text = "Cannot reach Watchtower",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = gate.message,
                        color = MaterialTheme.colorScheme.error,
                    )
                    BorderedMenuButton(
                        label = "Retry connection",
                        onClick = { refreshHealth() },
                    )
                }

                // Once the caller passes the claimed token back in as a non-null session, the next
                // recomposition moves the gate to Ready.
                HomeGate.Login -> ClaimDeviceFlow(
                    sessionStore = sessionStore,
                    onClaimed = { onSessionChanged(it.sessionToken) },
                    title = "Log in",
                    intro = "Watchtower is online. Scan the login QR code or paste the claim key.",
                )

                is HomeGate.Ready -> WatchtowerDashboard(
                    session = gate.session,
                    sessionStore = sessionStore,
                    onSessionChanged = onSessionChanged,
                    onStartPoi = onStartPoi,
                    onOpenDebugLog = onOpenDebugLog,
                    onRecheckConnection = { refreshHealth() },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
