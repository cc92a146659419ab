/*
 * Fetches the assigned-buildings list from the WatchtowerApi instance given at construction,
 * packaged as a suspend function value that callers can run.
 */
package com.pelrabex.watchtowerpoc.ui

import com.pelrabex.watchtowerpoc.api.ApiListResult
import com.pelrabex.watchtowerpoc.api.WatchtowerApi
import kotlinx.coroutines.CoroutineScope

internal class WizardBuildingsLoad(
    private val api: WatchtowerApi,
) : suspend (CoroutineScope) -> ApiListResult {
    override suspend fun invoke(scope: CoroutineScope): ApiListResult =
        api.getAssignedBuildings()
}
