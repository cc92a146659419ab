/*
 * Claims the device with a claim key. It checks fine-location permission, gets a high-accuracy fix
 * on the main dispatcher, and sends the claim on the IO dispatcher. It then saves the returned
 * session through SessionStore. Each step runs only if the one before succeeded.
 */
package com.pelrabex.watchtowerpoc.api

import android.Manifest
import android.content.Context
import com.pelrabex.watchtowerpoc.data.SessionStore
import com.pelrabex.watchtowerpoc.location.LocationHelper
import com.pelrabex.watchtowerpoc.permissions.AppPermissions
import com.pelrabex.watchtowerpoc.permissions.PermissionRequiredException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ClaimDeviceHelper {
    @Throws(PermissionRequiredException::class)
    suspend fun claimAndStore(context: Context, sessionStore: SessionStore, claimKey: String): ClaimResult {
        // Checked first so a caller can catch PermissionRequiredException and ask for the
        // permission before any location or network work is done.
        if (!AppPermissions.hasFineLocation(context)) {
            throw PermissionRequiredException(
                Manifest.permission.ACCESS_FINE_LOCATION,
                "Location permission required to claim device",
            )
        }

        val location = withContext(Dispatchers.Main) {
            try {
                LocationHelper.getHighAccuracyLocation(context)
            } catch (error: Exception) {
                // Any location failure is rethrown as the error friendlyLocationError builds;
                // hasPermission is true because the check above passed.
                throw LocationHelper.friendlyLocationError(error, hasPermission = true)
            }
        }

        val claim = withContext(Dispatchers.IO) {
            DeviceClaimApi().claimDevice(
                claimKey = claimKey,
                location = location,
                deviceLabel = DeviceClaimApi.deviceLabel(context),
            )
        }

        // Reached only when the claim call returned, so a failed claim never calls save.
        sessionStore.save(claim.sessionToken, claim.expiresAtEpochSec, claim.message)
        return claim
    }
}
