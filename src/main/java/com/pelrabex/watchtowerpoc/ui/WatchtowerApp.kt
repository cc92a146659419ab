/*
 * Routes between the permissions setup, home, POI wizard and debug log screens using remembered
 * Compose state, and child screens change the screen or session only through callbacks. A one-time
 * effect logs a breadcrumb and warns the user if a previous crash was recorded.
 */
package com.pelrabex.watchtowerpoc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.pelrabex.watchtowerpoc.data.SessionStore
import com.pelrabex.watchtowerpoc.permissions.AppPermissions
import com.pelrabex.watchtowerpoc.util.CrashLog
import com.pelrabex.watchtowerpoc.util.UserFeedback

@Composable
fun WatchtowerApp(sessionStore: SessionStore) {
    val context = LocalContext.current
    // The session is read once from the store and then kept in Compose state; later changes reach
    // it only through onSessionChanged.
    var session by remember { mutableStateOf(sessionStore.get()) }
    // The permission check runs only on first composition; after that only callbacks move between
    // screens.
    var screen by remember {
        mutableStateOf(
            if (AppPermissions.hasAllPoiPermissions(context)) AppScreen.Home else AppScreen.Permissions,
        )
    }

    // The Unit key runs this once on entering composition, not on each screen change, so the
    // breadcrumb records only the starting screen.
    LaunchedEffect(Unit) {
        CrashLog.breadcrumb(context, "ui opened screen=${screen.name}")
        val prior = CrashLog.readCrash(context)
        if (prior != null) {
            UserFeedback.toast(context, "Previous crash logged — open Debug log from dashboard")
        }
    }

    when (screen) {
        AppScreen.Permissions -> PermissionsSetupScreen(onComplete = { screen = AppScreen.Home })
        AppScreen.Home -> WatchtowerHome(
            session = session,
            sessionStore = sessionStore,
            onSessionChanged = { session = it },
            onStartPoi = { if (session != null) screen = AppScreen.NewPoi },
            onOpenDebugLog = { screen = AppScreen.DebugLog },
        )
        AppScreen.NewPoi -> {
            // Copied to a local so the null check smart-casts, which the delegated var cannot do.
            val active = session
            if (active == null) {
                // With no session the wizard cannot open, so this sends the user back to Home
                // during composition.
                screen = AppScreen.Home
            } else {
                PoiWizard(
                    session = active,
                    onBack = { screen = AppScreen.Home },
                )
            }
        }
        AppScreen.DebugLog -> DebugLogScreen(onBack = { screen = AppScreen.Home })
    }
}
