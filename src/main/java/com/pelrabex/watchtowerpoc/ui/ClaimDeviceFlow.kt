/*
 * Renders a Compose form that claims this device with a token from a scanned QR code or a pasted
 * key. Claims are allowed only when location services are ready and camera permission is granted.
 * Both entry points parse their input with ClaimKeyParser and then call startClaim, which runs
 * ClaimDeviceHelper.claimAndStore in a coroutine tied to this composition. Remembered flags
 * (loading, claimInFlight, loadingLabel, claimError) drive which buttons are enabled, the progress
 * row and the error text. Most failures go through failClaim, and a successful result is handed to
 * onClaimed.
 */
package com.pelrabex.watchtowerpoc.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.pelrabex.watchtowerpoc.api.ClaimDeviceHelper
import com.pelrabex.watchtowerpoc.api.ClaimResult
import com.pelrabex.watchtowerpoc.data.ClaimKeyParser
import com.pelrabex.watchtowerpoc.data.SessionStore
import com.pelrabex.watchtowerpoc.permissions.AppPermissions
import com.pelrabex.watchtowerpoc.permissions.PermissionRequiredException
import com.pelrabex.watchtowerpoc.util.UserFeedback
import kotlinx.coroutines.launch

/** Location services gate + camera/QR claim flow (manual key is fallback). */
@Composable
fun ClaimDeviceFlow(
    sessionStore: SessionStore,
    onClaimed: (ClaimResult) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Watchtower",
    intro: String = "Scan the login QR code to claim this device. GPS is sent with the claim, same as the iOS shortcut.",
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val location = rememberLocationServicesState()
    // Holds the raw pasted text, which is only parsed when the claim button is clicked.
    var manualToken by remember { mutableStateOf("") }
    var claimError by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var loadingLabel by remember { mutableStateOf<String?>(null) }
    // Guards against starting a second claim, including from a scan result that arrives after a
    // claim has already begun.
    var claimInFlight by remember { mutableStateOf(false) }

    // Clears a stale error, such as a location blocker message, once location becomes ready.
    LaunchedEffect(location.isReady) {
        if (location.isReady) claimError = null
    }

    // Resets every busy flag so the buttons enable again, then shows the message both under the
    // form and as a toast.
    fun failClaim(message: String) {
        loading = false
        claimInFlight = false
        loadingLabel = null
        claimError = message
        UserFeedback.toast(context, message)
    }

    fun startClaim(token: String) {
        // Ignores a repeat request, such as a second tap, while a claim is still running.
        if (claimInFlight) return
        // A non-null blocker means location is not usable, and its text becomes the error.
        location.blocker?.let { blocker ->
            failClaim(blocker)
            return
        }
        if (!AppPermissions.hasCamera(context)) {
            failClaim("Camera permission missing — return to setup and grant permissions.")
            return
        }
        // Set before the coroutine launches, so any re-entry while it runs is rejected.
        claimInFlight = true
        loading = true
        claimError = null
        loadingLabel = "Getting GPS and claiming device…"
        scope.launch {
            try {
                val result = ClaimDeviceHelper.claimAndStore(context, sessionStore, token)
                // On success the flags are cleared here directly. claimError stays null because it
                // was reset before the launch.
                loading = false
                loadingLabel = null
                claimInFlight = false
                // Only a non-null result message is toasted.
                result.message?.let { UserFeedback.toast(context, it) }
                onClaimed(result)
            } catch (e: PermissionRequiredException) {
                failClaim(e.message ?: "Location permission required")
            } catch (e: Exception) {
                failClaim(e.message ?: "Could not claim device")
            }
        }
    }

    // A null result means the scan was cancelled, and it is dropped without an error.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@rememberLauncherForActivityResult
        if (contents.isBlank()) return@rememberLauncherForActivityResult
        // Checks the guards again because the state may have changed while the scanner was open.
        if (claimInFlight) return@rememberLauncherForActivityResult
        location.blocker?.let { blocker ->
            failClaim(blocker)
            return@rememberLauncherForActivityResult
        }
        // A null token means the scanned content was not a recognisable claim key.
        val token = ClaimKeyParser.parse(result.contents)
        if (token == null) {
            // Shows only the first 40 characters of the trimmed text. For example, a 100-character
            // URL is cut to 40 characters followed by "…".
            val preview = result.contents.trim().take(40)
            failClaim(
                "Invalid claim QR. Scanned: ${preview.ifBlank { "(empty)" }}…"
            )
            return@rememberLauncherForActivityResult
        }
        claimError = null
        startClaim(token)
    }

    fun startScan() {
        // Also checks loading. For a location blocker it only sets claimError, with no toast.
        if (claimInFlight || loading) return
        claimError = null
        location.blocker?.let { blocker ->
            claimError = blocker
            return
        }
        if (!AppPermissions.hasCamera(context)) {
            failClaim("Camera permission missing — return to setup and grant permissions.")
            return
        }
        // Limits the scanner to QR codes and turns off the beep.
        scanLauncher.launch(
            ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("Scan Watchtower login QR")
                setBeepEnabled(false)
            },
        )
    }

    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(intro, style = MaterialTheme.typography.bodyMedium)

        LocationServicesBanner(location)

        // Stays disabled until location is ready and no claim is running.
        BorderedMenuButton(
            label = "Scan login QR code",
            onClick = { startScan() },
            enabled = !loading && !claimInFlight && location.isReady,
        )

        Text("Or paste claim key manually", style = MaterialTheme.typography.labelMedium)
        // Can still be edited while location is not ready, but the claim button below also
        // requires location.isReady.
        OutlinedTextField(
            value = manualToken,
            onValueChange = { manualToken = it },
            label = { Text("Claim token") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading && !claimInFlight,
            singleLine = true,
        )
        WizardPrimaryButton(
            label = "Claim with pasted key",
            onClick = {
                val token = ClaimKeyParser.parse(manualToken)
                if (token != null) {
                    claimError = null
                    startClaim(token)
                } else {
                    // Input that does not parse is reported through failClaim, so it is also
                    // toasted.
                    failClaim("Enter a valid claim key from the QR code")
                }
            },
            enabled = !loading && !claimInFlight && manualToken.isNotBlank() && location.isReady,
        )

        // The progress row appears only while loading. If no label is set, it shows a generic one.
        if (loading) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.padding(end = 12.dp))
                Text(loadingLabel ?: "Claiming device…")
            }
        }
        // The error stays visible until the next attempt or until location becomes ready.
        claimError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
