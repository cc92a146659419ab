/*
 * Combines permission and device-setting flags into a readiness check with one user-facing reason.
 */
package com.pelrabex.watchtowerpoc.ui

data class LocationServicesState(
    val permissionGranted: Boolean,
    val servicesEnabled: Boolean,
) {
    val isReady: Boolean
        get() = blocker == null

    /**
     * Permission is checked first, so when both flags are false the permission message wins.
     */
    val blocker: String? =
        when {
            !permissionGranted -> "Location permission is required."
            !servicesEnabled -> "Location (GPS) is turned off on this device."
            else -> null
        }
}
