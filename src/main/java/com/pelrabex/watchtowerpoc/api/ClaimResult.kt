/*
 * Holds a claim reply; message and expiry may be null.
 */
package com.pelrabex.watchtowerpoc.api

data class ClaimResult(
    val sessionToken: String,
    val message: String?,
    val expiresAtEpochSec: Long?,
)
