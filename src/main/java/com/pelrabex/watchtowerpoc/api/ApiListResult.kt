/*
 * Pairs parsed picker items with a raw body string.
 */
package com.pelrabex.watchtowerpoc.api

data class ApiListResult(
    val items: List<PickerItem>,
    val rawBody: String,
)
