/*
 * Adapts the assigned-buildings request into a suspend function value invoked with a coroutine
 * scope.
 */
package com.pelrabex.watchtowerpoc.ui

import com.pelrabex.watchtowerpoc.api.ApiListResult
import com.pelrabex.watchtowerpoc.api.WatchtowerApi

import kotlinx.coroutines.CoroutineScope

// Loads the buildings assigned to the current session.
internal class DashboardBuildingsLoad(
    private val api: WatchtowerApi,
) : suspend (CoroutineScope) -> ApiListResult {
    /**
     * The scope is ignored; the API result is returned unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): ApiListResult = api.getAssignedBuildings()
}
