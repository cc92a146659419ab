/*
 * Keeps one session token, with an optional expiry and an optional message, in private shared
 * preferences. save writes all three together and removes the optional ones when they are absent,
 * so stale values never outlive a new token. getDetails reads them back and clear deletes all
 * three.
 */
package com.pelrabex.watchtowerpoc.data

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(): String? {
        val raw = prefs.getString(KEY_SESSION, null)?.trim()
        return raw?.takeIf { it.isNotEmpty() }
    }

    fun getDetails(): StoredSession? {
        val token = get() ?: return null
        // The read default is 0, so a missing or non-positive expiry becomes null.
        val expires = prefs.getLong(KEY_EXPIRES, 0L).takeIf { it > 0L }
        val message = prefs.getString(KEY_MESSAGE, null)?.trim()?.takeIf { it.isNotEmpty() }
        return StoredSession(token, message, expires)
    }

    fun save(session: String, expiresAtEpochSec: Long? = null, message: String? = null) {
        val editor = prefs.edit().putString(KEY_SESSION, session.trim())
        if (expiresAtEpochSec != null && expiresAtEpochSec > 0L) {
            editor.putLong(KEY_EXPIRES, expiresAtEpochSec)
        } else {
            editor.remove(KEY_EXPIRES)
        }
        if (!message.isNullOrBlank()) {
            editor.putString(KEY_MESSAGE, message.trim())
        } else {
            editor.remove(KEY_MESSAGE)
        }
        // apply writes to disk in the background, while reads from this prefs instance see the
        // change immediately.
        editor.apply()
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_SESSION)
            .remove(KEY_EXPIRES)
            .remove(KEY_MESSAGE)
            .apply()
    }

    companion object {
        private const val PREFS = "watchtower_poc"
        private const val KEY_SESSION = "session"
        private const val KEY_EXPIRES = "expires_at"
        private const val KEY_MESSAGE = "claim_message"
    }
}
