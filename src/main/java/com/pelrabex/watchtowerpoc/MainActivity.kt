/*
 * Starts the Compose UI: one SessionStore is made each time the activity is created and handed to
 * WatchtowerApp inside WatchtowerTheme.
 */
package com.pelrabex.watchtowerpoc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.pelrabex.watchtowerpoc.data.SessionStore
import com.pelrabex.watchtowerpoc.ui.WatchtowerApp
import com.pelrabex.watchtowerpoc.ui.theme.WatchtowerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Made before setContent so the content lambda captures this one instance for every
        // recomposition; a recreated activity gets a new one.
        val sessionStore = SessionStore(this)
        setContent {
            WatchtowerTheme {
                WatchtowerApp(sessionStore = sessionStore)
            }
        }
    }
}
