package com.pelrabex.watchtowerpoc.ui

/** What ErrorDialog shows: a title, a one-line summary and optional technical details. */
data class ErrorDetails(
    val title: String,
    val summary: String,
    val details: String?,
)
