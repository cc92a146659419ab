/*
 * Gets one GeoFix from the fused location provider for tagging waypoints. getHighAccuracyLocation
 * first checks permission and whether location is on. It then returns a recent cached fix if
 * readCachedFix accepts one. Otherwise it requests live high-accuracy fixes through
 * awaitHighAccuracyLocation, each attempt bounded by timeoutMs, and rechecks the cache after a 1.5
 * s pause between attempts. A final failure is passed through friendlyLocationError, which
 * rewrites permission-like messages into user-facing text.
 */
package com.pelrabex.watchtowerpoc.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.pelrabex.watchtowerpoc.permissions.AppPermissions
import com.pelrabex.watchtowerpoc.permissions.PermissionRequiredException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * High-accuracy GPS fix for tagging waypoints. A cached fix is used only when it
 * is recent and accurate enough.
 */
object LocationHelper {
    /**
     * Shared by the timeout path and the null-location path, so both report the same text.
     */
    private const val NO_FIX_MESSAGE = "No GPS fix yet — step outside and try again."

    suspend fun getHighAccuracyLocation(
        context: Context,
        timeoutMs: Long = 25_000L,
        attempts: Int = 3,
    ): GeoFix {
        if (!AppPermissions.hasFineLocation(context)) {
            throw PermissionRequiredException(
                Manifest.permission.ACCESS_FINE_LOCATION,
                "Location permission not granted. Allow location access to tag waypoints.",
            )
        }
        if (!AppPermissions.isLocationEnabled(context)) {
            error("Location is turned off. Enable GPS in quick settings.")
        }

        readCachedFix(context)?.let { return it }

        var lastError: Throwable? = null
        // With attempts = 3 there are at most three live requests and two pauses; if attempts is 0
        // or less, the loop is skipped and the generic "Could not get location" error is thrown.
        repeat(attempts) { attempt ->
            try {
                // The non-local return exits getHighAccuracyLocation on the first fix that arrives
                // within timeoutMs.
                return withTimeout(timeoutMs) { awaitHighAccuracyLocation(context) }
            } catch (t: Throwable) {
                // A timed-out attempt is a failed fix, not a cancellation of the caller.
                lastError = if (t is TimeoutCancellationException) {
                    IllegalStateException(NO_FIX_MESSAGE, t)
                } else {
                    t
                }
                // After the last attempt the pause and cache check are skipped, so the loop ends
                // and the error is thrown.
                if (attempt < attempts - 1) {
                    delay(1_500)
                    readCachedFix(context)?.let { return it }
                }
            }
        }
        // hasPermission is true because permission was checked on entry, so only the message check
        // can rewrite the error.
        throw friendlyLocationError(lastError ?: IllegalStateException("Could not get location"), hasPermission = true)
    }

    fun friendlyLocationError(error: Throwable, hasPermission: Boolean): Throwable {
        val raw = error.message.orEmpty()
        // Matching is on the message text, so any error mentioning "permission" or "denied" gets
        // the GPS-warm-up message instead of being returned as is.
        val permissionish = error is SecurityException ||
            raw.contains("permission", ignoreCase = true) ||
            raw.contains("denied", ignoreCase = true)
        return when {
            !hasPermission -> PermissionRequiredException(
                Manifest.permission.ACCESS_FINE_LOCATION,
                "Location permission not granted.",
            )
            permissionish -> IllegalStateException(
                "GPS is still starting — wait a few seconds and tap Refresh location.",
            )
            else -> error
        }
    }

    private suspend fun readCachedFix(context: Context): GeoFix? {
        val client = LocationServices.getFusedLocationProviderClient(context)
        // A failed lookup resumes with null rather than an exception, so a cache miss never fails
        // the caller.
        val location = suspendCancellableCoroutine<Location?> { cont ->
            client.lastLocation
                .addOnSuccessListener(SuccessListenerAdapter { cont.resume(it as Location?) })
                .addOnFailureListener { cont.resume(null) }
        } ?: return null

        val ageMs = System.currentTimeMillis() - location.time
        // Fixes from 0 to 120 s old are accepted, inclusive; a fix time in the future gives a
        // negative age and is rejected.
        if (ageMs !in 0..120_000) return null
        // A non-positive accuracy counts as unknown; a 200 m fix is too coarse and forces a live
        // request.
        if (location.accuracy <= 0f || location.accuracy > 150f) return null
        return location.toFix()
    }

    @SuppressLint("MissingPermission")
    internal suspend fun awaitHighAccuracyLocation(context: Context): GeoFix {
        val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        // Cancelling the coroutine, including by withTimeout, cancels this token through the
        // handler at the end, which stops the pending request.
        val cancellation = CancellationTokenSource()
        return suspendCancellableCoroutine { cont ->
            client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellation.token)
                .addOnSuccessListener { location ->
                    if (location != null) {
                        cont.resume(location.toFix())
                    } else {
                        cont.resumeWithException(IllegalStateException(NO_FIX_MESSAGE))
                    }
                }
                .addOnFailureListener { error ->
                    cont.resumeWithException(IllegalStateException(error.message ?: "Could not get location"))
                }
            cont.invokeOnCancellation { cancellation.cancel() }
        }
    }

    /**
     * A negative accuracy is clamped to 0, and a null or blank provider becomes "fused".
     */
    internal fun Location.toFix(): GeoFix = GeoFix(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracy.coerceAtLeast(0f),
        provider = provider?.takeIf { it.isNotBlank() } ?: "fused",
        capturedAtMs = time,
    )
}
