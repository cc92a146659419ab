/*
 * Gives the screens three stateless feedback helpers: a short toast, a plain-text clipboard copy
 * that confirms itself with a toast, and an error log line.
 */
package com.pelrabex.watchtowerpoc.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.widget.Toast

/** Toasts, clipboard copies and error logging shared by the screens. */
object UserFeedback {

    fun toast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun copyToClipboard(context: Context, label: String, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        // Every copy goes through toast, so each one shows the same fixed "Copied" message.
        toast(context, "Copied")
    }

    fun logError(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }
}
