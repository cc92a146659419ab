package com.pelrabex.watchtowerpoc.ui

/** Loading state of the buildings data. */
sealed interface BuildingsStatus {
    data object Loading : BuildingsStatus
    /**
     * Count of buildings loaded, carried so the screen can show it once loading succeeds.
     */
    data class Ready(val count: Int) : BuildingsStatus
    data class Failed(val message: String) : BuildingsStatus
}
