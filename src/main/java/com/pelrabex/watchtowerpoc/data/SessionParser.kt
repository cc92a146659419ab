/*
 * Extracts a token from registration material in the same staged order as claim keys, but it also
 * accepts a token query parameter and uses its own JSON key list. mask shortens a token for
 * display.
 */
package com.pelrabex.watchtowerpoc.data

import android.net.Uri
import org.json.JSONObject

/**
 * Extracts the `session` token from Watchtower registration material:
 * - Raw token line
 * - Link with a `session` or `token` query parameter
 * - JSON: `{"session":"..."}` or similar keys
 */
object SessionParser {

    private val TOKEN_BODY = Regex("[A-Za-z0-9_-]+")
    private val SESSION_IN_TEXT = Regex("""(?:^|[?&])session=([A-Za-z0-9_-]+)""", RegexOption.IGNORE_CASE)

    fun parse(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        // JSON blob
        if (trimmed.startsWith("{")) {
            parseFromJson(trimmed)?.let { return it }
        }

        // Deep link / URL query
        runCatching {
            val uri = Uri.parse(trimmed)
            // session takes priority over token. A malformed session value returns null without
            // token being checked.
            uri.getQueryParameter("session")?.let { return normalizeToken(it) }
            uri.getQueryParameter("token")?.let { return normalizeToken(it) }
        }

        // getQueryParameter throws on opaque URIs, and runCatching swallows that, so this regex
        // and the raw-line step still run.
        SESSION_IN_TEXT.find(trimmed)?.groupValues?.getOrNull(1)?.let { return normalizeToken(it) }

        // First non-empty line treated as raw token
        val firstLine = trimmed.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: return null

        return normalizeToken(firstLine)
    }

    private fun parseFromJson(raw: String): String? =
        runCatching {
            val obj = JSONObject(raw)
            // A value that fails normalizeToken makes this return null, and parse then goes on to
            // the URL steps.
            val keys = listOf("session", "token", "api_token", "key")
            keys.asSequence()
                .map { obj.optString(it, "").trim() }
                .firstOrNull { it.isNotEmpty() }
                ?.let { normalizeToken(it) }
        }.getOrNull()

    private fun normalizeToken(value: String): String? {
        val token = value.trim()
        if (token.length < 8 || !TOKEN_BODY.matches(token)) return null
        return token
    }

    fun mask(session: String): String {
        val s = session.trim()
        // Tokens of 8 characters or fewer show a fixed 8-dot mask. Longer tokens show their first
        // and last 4 characters joined, so "abcd1234wxyz" becomes "abcdwxyz".
        if (s.length <= 8) return "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"
        return s.take(4) + s.takeLast(4)
    }
}
