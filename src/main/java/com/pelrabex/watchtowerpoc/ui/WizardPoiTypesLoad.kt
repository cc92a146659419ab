/*
 * Builds a new WatchtowerApi from the session string on every invocation and returns its POI types
 * list result.
 */
package com.pelrabex.watchtowerpoc.ui

import com.pelrabex.watchtowerpoc.api.ApiListResult
import com.pelrabex.watchtowerpoc.api.WatchtowerApi
import kotlinx.coroutines.CoroutineScope

internal class WizardPoiTypesLoad(
    private val session: String,
) : suspend (CoroutineScope) -> ApiListResult {
    override suspend fun invoke(scope: CoroutineScope): ApiListResult =
        WatchtowerApi(session).getPoiTypes()
}
