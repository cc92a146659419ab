package com.pelrabex.watchtowerpoc.ui

/**
 * Holds the text and optional building, room and preview fields for one success message.
 */
data class SuccessFlash(
    val title: String,
    val name: String,
    val description: String,
    val buildingLabel: String?,
    val roomLabel: String?,
    val previewUrl: String?
)
