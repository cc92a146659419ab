/*
 * The URL is trimmed and parsed before launching. Both launch paths add FLAG_ACTIVITY_NEW_TASK so
 * that a non-Activity context, such as the application context, can start them.
 */
package com.pelrabex.watchtowerpoc.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens a URL in a Custom Tab, falling back to a regular browser [Intent.ACTION_VIEW]
 * if the Custom Tab cannot be launched.
 */
object InAppBrowser {

    fun open(context: Context, url: String) {
        val target = runCatching { Uri.parse(url.trim()) }.getOrNull() ?: return

        try {
            // An empty color-scheme builder leaves the toolbar colors at the browser's defaults.
            val barColor = CustomTabColorSchemeParams.Builder().build()
            val customTabs = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(barColor)
                .setShowTitle(true)
                .setUrlBarHidingEnabled(false)
                .build()
            customTabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabs.launchUrl(context, target)
        } catch (e: Exception) {
            UserFeedback.logError("WatchtowerPOI", "Custom Tab failed, falling back to browser", e)
            // A failure of the fallback is swallowed too, for example when no app handles the
            // browsable VIEW intent. In that case open returns without showing anything.
            runCatching {
                val fallback = Intent(Intent.ACTION_VIEW, target).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallback)
            }
        }
    }
}
