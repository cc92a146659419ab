/*
 * Prepares each job test's host before the activity exists and undoes it afterwards. The app finds
 * its server through the watchtower.baseUrl system property, so this rule must sit outside the
 * compose rule in a RuleChain. It also must clear that property in after(), so a later test never
 * reaches a stopped port. waitForText polls the Compose tree for visible text for up to 15
 * seconds.
 */
package com.pelrabex.watchtowerpoc

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.pelrabex.watchtowerpoc.api.DeviceClaimApi
import com.pelrabex.watchtowerpoc.data.SessionStore
import com.pelrabex.watchtowerpoc.location.GeoFix
import com.pelrabex.watchtowerpoc.permissions.AppPermissions
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import watchtower.stub.WatchtowerStubServer

/**
 * The host's side of a job test, set before MainActivity starts: the stand-in server with
 * watchtower.baseUrl pointed at it, the POI permissions granted, a GPS fix, and optionally a
 * session claimed with a claim key.
 */
class HostRule(private val grantPermissions: Boolean = true, private val signedIn: Boolean = false) : ExternalResource() {
    /**
     * Tests read this to inspect claimed devices and stored POIs; reading it before before()
     * throws UninitializedPropertyAccessException.
     */
    lateinit var server: WatchtowerStubServer
    /**
     * A getter, so each read asks ApplicationProvider for the current test's Application instead
     * of keeping one.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Port 0 lets the system choose a free port, and baseUrl() reports the address that was
        // chosen.
        server = WatchtowerStubServer.start(0)
        System.setProperty("watchtower.baseUrl", server.baseUrl())
        if (grantPermissions) shadowOf(app).grantPermissions(*AppPermissions.requiredPoiPermissions())
        // The location is simulated even when permissions are withheld, so a later grant finds one
        // ready.
        setGpsFix()
        if (signedIn) {
            // This is a real HTTP claim against the server started above, so it only works after
            // the property points there.
            val claim = DeviceClaimApi().claimDevice("CLAIM-FIELD-0001", GeoFix(52.5, 13.4, 5f, "gps", 0L), "test")
            // With the token saved first, MainActivity starts already signed in.
            SessionStore(app).save(claim.sessionToken, claim.expiresAtEpochSec, claim.message)
        }
    }

    override fun after() {
        server.stop()
        // Clearing the property keeps the next test from reaching this test's stopped server.
        System.clearProperty("watchtower.baseUrl")
    }

    /**
     * The defaults are the coordinates the job tests expect to see on the dashboard and in claims.
     */
    fun setGpsFix(latitude: Double = 52.520008, longitude: Double = 13.404954) {
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                this.longitude = longitude
                // An accuracy of 5 m is what the dashboard shows as ±5m.
                accuracy = 5f
                time = System.currentTimeMillis()
                // Current wall and elapsed times make the location fresh, so the app's age check
                // accepts it at once instead of waiting for a new lock.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
    }
}

/** Waits (on the test clock) until a node shows the text. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
