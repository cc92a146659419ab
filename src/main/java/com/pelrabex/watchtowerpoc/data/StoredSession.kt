/*
 * Holds a stored token with its optional message and expiry in epoch seconds.
 */
package com.pelrabex.watchtowerpoc.data

data class StoredSession(
    val token: String,
    val message: String?,
    val expiresAtEpochSec: Long?,
)
