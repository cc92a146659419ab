package com.pelrabex.watchtowerpoc.api

/** One choice in a server list: the id sent back to Watchtower and the label shown. */
data class PickerItem(
    val id: String,
    val label: String,
)
