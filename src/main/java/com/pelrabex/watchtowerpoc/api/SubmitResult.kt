package com.pelrabex.watchtowerpoc.api

/** Answer to a POI submit: the preview link, when the server gave one, and the response text. */
data class SubmitResult(
    val previewUrl: String?,
    val rawBody: String,
)
