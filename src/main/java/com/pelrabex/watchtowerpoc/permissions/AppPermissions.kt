/*
 * Gathers the runtime permission and location-state checks that gate the POI, scan and claim
 * flows. requiredPoiPermissions builds the permission list for the running SDK level, and missing
 * and hasAllPoiPermissions compare that list against what is granted. locationClaimBlocker turns
 * the fine-location and provider checks into a message for the user, or null when nothing blocks.
 * The open helpers start system settings screens where the user can change these.
 */
package com.pelrabex.watchtowerpoc.permissions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

object AppPermissions {

    fun requiredPoiPermissions(): Array<String> {
        val list = mutableListOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
        )
        // From API 33 (TIRAMISU), image access is granted through READ_MEDIA_IMAGES, so the legacy
        // storage permission is requested only on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        return list.toTypedArray()
    }

    fun hasFineLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun hasCamera(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Uses the same SDK split as requiredPoiPermissions, so the two must change together or they
     * will check different permissions.
     */
    fun hasMediaRead(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True if either the GPS or the network provider is on, so a device with only network
        // location enabled does not block.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Keeps argument order and duplicates, and an empty vararg gives an empty list.
     */
    fun missing(context: Context, vararg permissions: String): List<String> =
        permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

    /**
     * Coarse location has no branch, so it falls to else: ACCESS_COARSE_LOCATION returns the raw
     * string "android.permission.ACCESS_COARSE_LOCATION".
     */
    fun label(permission: String): String = when (permission) {
        Manifest.permission.ACCESS_FINE_LOCATION -> "Location"
        Manifest.permission.CAMERA -> "Camera"
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_EXTERNAL_STORAGE -> "Photos"
        else -> permission
    }

    /**
     * The spread operator passes the array as the vararg, so every entry in the list, coarse
     * location included, must be granted.
     */
    fun hasAllPoiPermissions(context: Context): Boolean =
        missing(context, *requiredPoiPermissions()).isEmpty()

    /** Non-null when scan/claim should wait for the user to fix location. */
    fun locationClaimBlocker(context: Context): String? {
        // The permission is checked before provider state, so its message wins when both fail.
        // Only fine location counts here, so a coarse-only grant still blocks.
        if (!hasFineLocation(context)) {
            return "Location permission is required before you can scan or claim."
        }
        if (!isLocationEnabled(context)) {
            return "Location (GPS) is turned off. Turn it on to scan or claim."
        }
        return null
    }

    fun openLocationSettings(context: Context) {
        // NEW_TASK lets this start from a non-Activity context, such as the application context.
        context.startActivity(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun openAppSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
