package com.pelrabex.watchtowerpoc.api

/** Outcome of the reachability probe; message is the text shown to the user. */
data class HealthCheckResult(
    val reachable: Boolean,
    val message: String,
)
