package com.pelrabex.watchtowerpoc.ui

import android.content.Context

import com.pelrabex.watchtowerpoc.location.GeoFix
import com.pelrabex.watchtowerpoc.location.LocationHelper

import kotlinx.coroutines.CoroutineScope

// Requests a high-accuracy location fix using the helper's default timeout settings.
internal class DashboardLocationFix(
    private val context: Context,
) : suspend (CoroutineScope) -> GeoFix? {
    /**
     * Returns null when no fix is produced; the scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope): GeoFix? =
        LocationHelper.getHighAccuracyLocation(context)
}
