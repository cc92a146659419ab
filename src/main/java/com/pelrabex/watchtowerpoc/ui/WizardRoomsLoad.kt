/*
 * Builds a new WatchtowerApi from the session string on every call and returns the rooms list for
 * the building identified by selectedBid.
 */
package com.pelrabex.watchtowerpoc.ui

import com.pelrabex.watchtowerpoc.api.ApiListResult
import com.pelrabex.watchtowerpoc.api.WatchtowerApi
import kotlinx.coroutines.CoroutineScope

internal class WizardRoomsLoad(
    private val session: String,
    private val selectedBid: String,
) : suspend (CoroutineScope) -> ApiListResult {
    override suspend fun invoke(scope: CoroutineScope): ApiListResult =
        WatchtowerApi(session).getBuildingRooms(selectedBid)
}
