/*
 * Facade for submits. start delegates to PoiSubmitRunner, and the read and clear calls go to
 * PoiSubmitStore with the application context.
 */
package com.pelrabex.watchtowerpoc.submit

import android.content.Context

object PoiSubmitClient {

    /**
     * Throws IllegalStateException while another submit runs; otherwise returns the new submit id
     * at once, before the work finishes.
     */
    fun start(
        context: Context,
        request: PoiSubmitRequest,
        onComplete: (submitId: String, outcome: PoiSubmitOutcome) -> Unit
    ): String = PoiSubmitRunner.start(context, request, onComplete)

    fun readOutcome(context: Context, submitId: String): PoiSubmitOutcome? =
        PoiSubmitStore.readOutcome(context.applicationContext, submitId)

    fun readPhase(context: Context, submitId: String): String? =
        PoiSubmitStore.readPhase(context.applicationContext, submitId)

    fun clear(context: Context, submitId: String) =
        PoiSubmitStore.clear(context.applicationContext, submitId)
}
