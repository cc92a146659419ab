@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package com.pelrabex.watchtowerpoc

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelrabex.watchtowerpoc.data.SessionStore
import com.pelrabex.watchtowerpoc.util.CrashLog
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Effects resume on the main thread as on a phone (the default unconfined one resumes on IO threads, where toasts fail),
// and Compose is idle only once spinners are gone, i.e. after the health check, claim, etc.
private fun appRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/** Start, permission setup, connection check, claim device (log in). */
@RunWith(Enclosed::class)
class StartAndLoginJobsTest {
    @RunWith(RobolectricTestRunner::class)
    class Granted {
        /**
         * With default HostRule settings, permissions are granted and no session is stored, so the
         * app starts signed out.
         */
        private val host = HostRule()
        private val compose = appRule()
        /**
         * host is outside compose, so the server and baseUrl are set before the activity launches.
         */
        @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

        // The application leaves its start breadcrumb and, with permissions held, opens Home (login after the check).
        @Test fun startOpensHome() {
            // Checked without waiting, because the breadcrumb is written while the app starts,
            // before any screen.
            assertTrue(CrashLog.readTrace(host.app).contains("app started"))
            compose.waitForText("Scan login QR code")
            compose.onNodeWithText("Log in").assertExists()
        }

        // Bad and unknown pasted keys show their errors; a scanned login QR claims the device and opens the dashboard.
        @Test fun claimDevice() {
            compose.waitForText("Scan login QR code")
            // A malformed key and a well-formed but unknown key give two different errors.
            compose.onNodeWithText("Claim token").performTextInput("bad!")
            compose.onNodeWithText("Claim with pasted key").performClick()
            compose.waitForText("Enter a valid claim key from the QR code")
            // Replaces the text in the field that currently shows "bad!".
            compose.onNodeWithText("bad!").performTextReplacement("CLAIM-UNKNOWN-9999")
            compose.onNodeWithText("Claim with pasted key").performClick()
            compose.waitForText("Unknown claim key")

            compose.onNodeWithText("Scan login QR code").performClick()
            val activity = shadowOf(compose.activity)
            val scan = activity.nextStartedActivityForResult
            // The scan is started as the barcode scanner library's CaptureActivity.
            assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.component?.className)
            val link = "https://watchtower.district.example/login?session=CLAIM-FIELD-0002"
            // The claim key reaches the app through the session parameter of the scanned link.
            activity.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", link))
            compose.waitForText("2 assigned buildings")
            compose.onNodeWithText("Signed in").assertExists()
            val device = host.server.claimedDevices().single()
            assertEquals("CLAIM-FIELD-0002", device["claim_key"])
            // The session the server issued is the one stored on the device.
            assertEquals(SessionStore(host.app).get(), device["session"])
            // The claim sends the HostRule GPS fix, compared within 1e-6.
            assertEquals(52.520008, device["lat"]!!.toDouble(), 1e-6)
            assertEquals(13.404954, device["lng"]!!.toDouble(), 1e-6)
            // The dashboard's own GPS fetch must finish before teardown, else its late state writes stall the next test.
            compose.waitForText("±5m")
        }
    }

    @RunWith(RobolectricTestRunner::class)
    class PermissionSetup {
        private val host = HostRule(grantPermissions = false)
        private val compose = appRule()
        @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

        // Missing permissions show setup; "Grant all permissions" asks the system, and the grant leads to Home.
        @Test fun grantAllLeadsHome() {
            for (row in listOf("Location", "Camera", "Photos")) compose.onNodeWithText("$row — required").assertExists()
            compose.onNodeWithText("Still needed:", substring = true).assertExists()
            compose.onNodeWithText("Grant all permissions").performClick()
            val request = shadowOf(compose.activity).lastRequestedPermission
            // Location is requested as both coarse and fine, and photo access as
            // READ_MEDIA_IMAGES.
            val wanted = setOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, CAMERA, READ_MEDIA_IMAGES)
            assertEquals(wanted, request.requestedPermissions.toSet())
            // Granted in the shadow first, so the app's recheck after the result finds the
            // permissions held.
            shadowOf(host.app).grantPermissions(*request.requestedPermissions)
            val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            // Robolectric shows no dialog, so the result is delivered to the activity by hand.
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
            compose.waitForText("Scan login QR code")
        }
    }

    @RunWith(RobolectricTestRunner::class)
    class ConnectionCheck {
        private val host = HostRule()
        // A server that takes connections but never answers until closed; baseUrl points at it.
        private val silent = object : ExternalResource() {
            // Loopback with a backlog of 5. The system queues connections, but nothing ever reads
            // from them, so the health check hangs.
            val socket = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
            // .let {} turns the previous property value into Unit to fit before()'s return type.
            override fun before() = System.setProperty("watchtower.baseUrl", "http://127.0.0.1:${socket.localPort}/").let {}
            override fun after() = socket.close()
        }
        // Default (unconfined) rule: here the check's spinner must stay observable, and this path shows no toast.
        private val compose = createAndroidComposeRule<MainActivity>()
        /**
         * silent comes after host, so its baseUrl replaces the one host set.
         */
        @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(silent).around(compose)

        // "Checking", then the offline screen when the server drops the connection; retry once it is back reaches login.
        @Test fun offlineThenRetry() {
            compose.waitForText("Checking Watchtower…")
            // Closing the listening socket resets the queued connection, which ends the check with
            // "Connection reset".
            silent.socket.close()
            compose.waitForText("Cannot reach Watchtower")
            compose.onNodeWithText("Connection reset", substring = true).assertExists()
            // Points back at the working server. HostRule clears this property after the test.
            System.setProperty("watchtower.baseUrl", host.server.baseUrl())
            compose.onNodeWithText("Retry connection").performClick()
            compose.waitForText("Scan login QR code")
        }
    }
}
