/*
 * Result of one submit: success with an optional preview URL, or failure tagged with its phase.
 */
package com.pelrabex.watchtowerpoc.submit

sealed class PoiSubmitOutcome {
    data class Success(val previewUrl: String?, val rawBody: String) : PoiSubmitOutcome()
    data class Failure(val summary: String, val details: String, val phase: String) : PoiSubmitOutcome()
}
