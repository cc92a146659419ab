/*
 * Immutable success message data; building, room and preview URL are optional.
 */
package com.pelrabex.watchtowerpoc.ui

data class SuccessFlash(
    val title: String,
    val name: String,
    val description: String,
    val buildingLabel: String?,
    val roomLabel: String?,
    val previewUrl: String?,
)
