package com.pelrabex.watchtowerpoc.location

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import com.pelrabex.watchtowerpoc.permissions.PermissionRequiredException
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationHelperTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Simulates one GPS fix with the given age and accuracy, then runs a single attempt with a 5 s
     * timeout to the end.
     */
    private fun locate(time: Long, accuracy: Float): Result<GeoFix> {
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(GPS_PROVIDER, true)
            simulateLocation(Location(GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4; this.accuracy = accuracy; this.time = time })
        }
        var result: Result<GeoFix>? = null
        runTest {
            launch { result = runCatching { LocationHelper.getHighAccuracyLocation(app, timeoutMs = 5_000, attempts = 1) } }
            // runCurrent starts the request, idling the main looper runs callbacks posted there,
            // and advanceUntilIdle lets the virtual 5 s timeout pass.
            runCurrent()
            shadowOf(getMainLooper()).idle()
            advanceUntilIdle()
        }
        return result!!
    }

    // A last-known fix is used at once only when at most 2 min old with 0 < accuracy <= 150 m; otherwise
    // a new lock is awaited (none comes here, so it times out).
    @Test fun cachedFixLimits() {
        // Permission is granted, so the refusals below come from fix age or accuracy alone.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1)) // the stored fixes are no "current" fix
        val now = System.currentTimeMillis()
        // 100 s old at exactly 150 m is within both limits, so the cached fix comes back with its
        // own time.
        assertEquals(GeoFix(52.5, 13.4, 150f, "gps", now - 100_000), locate(now - 100_000, 150f).getOrThrow())
        // 125 s is past 2 min, 151 m is above the cap, and an accuracy of 0 is not above zero.
        for ((time, accuracy) in listOf(now - 125_000 to 5f, now to 151f, now to 0f)) {
            // A timed-out lock fails as an error, not as a cancellation that callers would pass over.
            val error = locate(time, accuracy).exceptionOrNull()
            assertTrue(error is IllegalStateException && error !is CancellationException)
        }
    }

    // No permission, a permission-sounding failure while permitted (GPS warming up), anything else as is.
    @Test fun friendlyLocationError() {
        val other = IllegalStateException("No GPS fix yet")
        assertTrue(LocationHelper.friendlyLocationError(other, hasPermission = false) is PermissionRequiredException)
        val warming = LocationHelper.friendlyLocationError(SecurityException("uid 10001"), hasPermission = true)
        assertTrue(warming is IllegalStateException && warming.message!!.startsWith("GPS is still starting"))
        assertSame(other, LocationHelper.friendlyLocationError(other, hasPermission = true))
    }
}
