// Stand-in for Google Play services' fused location API (com.google.android.gms:play-services-location).
// The real one needs the Play services app on the phone, which isn't here; this one answers from the
// phone's own LocationManager (GPS and network providers), with only what LocationHelper calls.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val manager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val enabledProviders: List<String>
        get() = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { manager.isProviderEnabled(it) }

    /** The newest fix any enabled provider holds; the task fails when there is none. */
    val lastLocation: Task<Location>
        get() {
            val source = TaskCompletionSource<Location>()
            val newest = enabledProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            // The real client gives a null result here, not an error.
            if (newest != null) source.setResult(newest) else source.setException(IllegalStateException("No location fix yet"))
            return source.task
        }

    /** A current fix from the best enabled provider (GPS first); the task fails when none comes. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location> {
        // priority is ignored; the real client uses it and gives null, not an error, when no fix
        // comes.
        val source = TaskCompletionSource<Location>(cancellationToken)
        val provider = enabledProviders.firstOrNull()
        if (provider == null) {
            source.trySetException(IllegalStateException("Location is turned off"))
            return source.task
        }
        val signal = CancellationSignal()
        cancellationToken.onCanceledRequested { signal.cancel() }
        LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) { location ->
            if (location != null) {
                source.trySetResult(location)
            } else {
                source.trySetException(IllegalStateException("No location fix from $provider"))
            }
        }
        return source.task
    }
}
