/*
 * Gate states are checking, login, ready with a session, or offline with a message.
 */
package com.pelrabex.watchtowerpoc.ui

sealed class HomeGate {
    data object Checking : HomeGate()
    data object Login : HomeGate()
    data class Ready(val session: String) : HomeGate()
    data class Offline(val message: String) : HomeGate()
}
