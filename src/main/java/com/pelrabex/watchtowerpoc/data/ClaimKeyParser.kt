/*
 * Pulls a session key out of pasted text by trying four forms in order: a JSON object, a URI query
 * parameter, a session= pattern in plain text, and finally the first non-blank line. Every
 * candidate goes through normalize, so the result is either null or at least 8 letters, digits,
 * underscores or hyphens.
 */
package com.pelrabex.watchtowerpoc.data

import android.net.Uri
import org.json.JSONObject

/**
 * Extracts the `session` token from Watchtower claim-mode material:
 * - Raw key string
 * - Link with a `session` query parameter
 * - JSON: `{"session":"..."}` or `{"claim_key":"..."}`
 */
object ClaimKeyParser {

    private val KEY_BODY = Regex("[A-Za-z0-9_-]+")
    private val SESSION_PARAM = Regex("""(?:^|[?&])session=([A-Za-z0-9_-]+)""", RegexOption.IGNORE_CASE)

    fun parse(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        if (trimmed.startsWith("{")) {
            // If the JSON yields nothing, the text falls through to the URL and raw-line checks.
            parseFromJson(trimmed)?.let { return it }
        }

        runCatching {
            // This return exits parse. If normalize rejects the value, null comes back at once and
            // the later forms are not tried.
            Uri.parse(trimmed).getQueryParameter("session")?.let { return normalize(it) }
        }

        SESSION_PARAM.find(trimmed)?.groupValues?.getOrNull(1)?.let { return normalize(it) }

        val firstToken = trimmed.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: return null

        return normalize(firstToken)
    }

    private fun parseFromJson(raw: String): String? =
        runCatching {
            val obj = JSONObject(raw)
            // Keys are checked in this order and the first non-empty value wins. For example,
            // {"claim":"x","key":"abcdefgh12"} picks "x", which fails normalize.
            val value = listOf("session", "claim", "claim_key", "token", "key")
                .asSequence()
                .map { obj.optString(it, "").trim() }
                .firstOrNull { it.isNotEmpty() }
                ?: return null
            normalize(value)
        }.getOrNull()

    private fun normalize(value: String): String? {
        val key = value.trim()
        if (key.length < 8 || !KEY_BODY.matches(key)) return null
        return key
    }
}
