/*
 * Wraps a mobile HTTP API for a points-of-interest workflow: three list GETs go through fetchList,
 * which turns whatever body shape comes back into PickerItem lists using the companion's parsers,
 * and one POST uploads a photo with its form fields carried in request headers. Every URL is built
 * by endpoint, which appends a trailing slash and the session as a query parameter. All calls use
 * execute, so they block the calling thread until the response or a timeout. A non-2xx status
 * becomes an ApiException whose message comes from a JSON "error" field, an HTML title or
 * exception value, or the raw body. Successful results also carry a pretty-printed copy of the
 * body.
 */
package com.pelrabex.watchtowerpoc.api

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one session token, sent with every request; the client defaults to defaultClient and its
 * timeouts.
 */
class WatchtowerApi(
    private val session: String,
    private val client: OkHttpClient = defaultClient(),
) {
    fun getAssignedBuildings(): ApiListResult {
        val url = endpoint("assigned-buildings")
        return fetchList(
            Request.Builder()
                .url(url)
                .get()
                .build(),
        )
    }

    /**
     * The building id travels as a "bid" request header, not in the URL.
     */
    fun getBuildingRooms(bid: String): ApiListResult {
        val url = endpoint("building-rooms")
        return fetchList(
            Request.Builder()
                .url(url)
                .get()
                .header("bid", bid)
                .build(),
        )
    }

    fun getPoiTypes(): ApiListResult {
        val url = endpoint("poi-types")
        return fetchList(
            Request.Builder()
                .url(url)
                .get()
                .build(),
        )
    }

    fun submitLocationPoi(
        bid: String,
        roomId: String,
        latitude: Double,
        longitude: Double,
        poiType: String,
        description: String,
        name: String,
        barcode: String?,
        photoFile: File?,
    ): SubmitResult {
        val url = endpoint("location-poi-submit")
        // A missing or zero-length file counts as no photo, so the POST still goes out, with an
        // empty body.
        val safePhoto = photoFile?.takeIf { it.exists() && it.length() > 0 }
        val body = if (safePhoto != null) {
            safePhoto.asRequestBody("image/jpeg".toMediaType())
        } else {
            // An empty body with no media type, so the request is still a POST carrying only
            // headers.
            ByteArray(0).toRequestBody()
        }

        val request = Request.Builder()
            .url(url)
            .post(body)
            // header() refuses text outside printable ASCII, so the typed fields go in through
            // addUnsafeNonAscii and travel as UTF-8, accented letters and emoji included.
            .headers(
                Headers.Builder()
                    .addUnsafeNonAscii("description", sanitizeHeader(description))
                    .addUnsafeNonAscii("name", sanitizeHeader(name))
                    .apply {
                        // The barcode header is only added when something remains after
                        // sanitizing, so null, blank or line-break-only barcodes omit it;
                        // description and name are always sent, even when empty.
                        val code = sanitizeHeader(barcode.orEmpty())
                        if (code.isNotEmpty()) {
                            addUnsafeNonAscii("barcode", code)
                        }
                    }
                    .build(),
            )
            .header("bid", bid.trim())
            .header("room-id", roomId.trim())
            .header("Lat", formatCoord(latitude))
            .header("Lng", formatCoord(longitude))
            .header("poitype", poiType.trim())
            .build()

        // The body is read before the status check so error messages can quote it, and use closes
        // the response on both paths.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Unlike fetchList, submit errors always carry the status code, e.g. "HTTP 400:
                // bad room".
                throw ApiException(formatHttpError(response.code, responseBody))
            }
            // previewUrl is null when the body is not a JSON object with a non-blank preview_url.
            return SubmitResult(
                previewUrl = extractPreviewUrl(responseBody),
                rawBody = prettyJson(responseBody),
            )
        }
    }

    /**
     * On failure the message is the parsed error text alone, e.g. {"error":"bad session"} gives
     * "bad session", while an empty body gives "HTTP 403".
     */
    private fun fetchList(request: Request): ApiListResult {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException(parseError(body) ?: "HTTP ${response.code}")
            }
            // May throw ApiException for an explicit success:false object, or a JSONException when
            // a body that starts with '[' or '{' is malformed.
            val items = parseListItems(body)
            return ApiListResult(
                items = items,
                rawBody = prettyJson(body),
            )
        }
    }

    internal fun endpoint(path: String): HttpUrl {
        // Slashes are trimmed first so exactly one trailing slash remains, e.g. "/poi-types"
        // becomes "poi-types/".
        val normalizedPath = path.trim('/') + "/"
        // BASE_URL is a valid URL, so the non-null assertion cannot fail for these fixed paths.
        val url = "$BASE_URL$normalizedPath".toHttpUrlOrNull()!!
        // addQueryParameter percent-encodes the session, so characters in it cannot break the URL.
        return url.newBuilder()
            .addQueryParameter("session", session.trim())
            .build()
    }

    internal fun formatCoord(value: Double): String {
        // A fixed locale keeps the decimal point (12.5 becomes "12.500000") whatever the phone's language.
        return String.format(Locale.US, "%.6f", value)
    }

    /**
     * Header values cannot contain line breaks, so CR and LF become spaces before free-text fields
     * go into headers; addUnsafeNonAscii does not check for them.
     */
    private fun sanitizeHeader(value: String): String {
        return value.replace('\r', ' ').replace('\n', ' ').trim()
    }

    class ApiException(message: String) : Exception(message)

    companion object {
        /**
         * BASE_URL reads the system property on each access, so a property set after construction
         * still applies to the next request.
         */
        private const val DEFAULT_BASE_URL = "https://watchtower.district.example/api/mobile/"

        /** The watchtower.baseUrl system property points the app at another server. */
        internal val BASE_URL: String
            get() = System.getProperty("watchtower.baseUrl") ?: DEFAULT_BASE_URL

        /**
         * callTimeout caps the whole call including the photo upload, so a slow upload can fail at
         * 60 seconds even if each read and write stays under 45.
         */
        internal fun defaultClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Chooses a parser by the first non-space character: '[' for an array, '{' for an object,
         * anything else as lines of text, e.g. "A\n\nB" gives items A and B with id equal to
         * label.
         */
        fun parseListItems(body: String): List<PickerItem> {
            val trimmed = body.trim()
            if (trimmed.isEmpty()) return emptyList()
            return when {
                trimmed.startsWith("[") -> parseJsonArray(JSONArray(trimmed))
                trimmed.startsWith("{") -> parseJsonObject(JSONObject(trimmed))
                else -> parsePlainTextList(trimmed)
            }
        }

        private fun parseJsonObject(json: JSONObject): List<PickerItem> {
            // success defaults to true when absent, so only an explicit success:false together
            // with an error key throws; success:false without error falls through to parsing.
            if (!json.optBoolean("success", true) && json.has("error")) {
                throw ApiException(json.optString("error", "Request failed"))
            }
            // Known keys are tried in this fixed order and the first array wins, so a body with
            // both "data" and "rooms" arrays yields the data items.
            json.optJSONArray("data")?.let { return parseJsonArray(it) }
            json.optJSONArray("results")?.let { return parseJsonArray(it) }
            json.optJSONArray("items")?.let { return parseJsonArray(it) }
            json.optJSONArray("buildings")?.let { return parseJsonArray(it) }
            json.optJSONArray("assigned_buildings")?.let { return parseJsonArray(it) }
            json.optJSONArray("rooms")?.let { return parseJsonArray(it) }
            json.optJSONArray("types")?.let { return parseJsonArray(it) }
            json.optJSONArray("choices")?.let { return parseJsonArray(it) }
            json.optJSONArray("poi_types")?.let { return parseJsonArray(it) }
            // Any array-valued key
            json.keys().forEach { key ->
                val array = json.optJSONArray(key)
                if (array != null) return parseJsonArray(array)
            }
            json.optJSONArray("data")?.let { return parseJsonArray(it) }
            (json.opt("data") as? String)?.let {
                // A string under "data", such as "Lobby\nRoof", is split into lines like a
                // plain-text body.
                return parsePlainTextList(it)
            }
            // Keep as label/id map for any unexpected object response
            val skipKeys = setOf("success", "error", "message", "count", "status")
            // Fallback for flat maps: each key becomes the label and its value the id, e.g.
            // {"Roof":3,"boiler":"7"} gives (7, boiler) then (3, Roof) after case-insensitive
            // sorting; booleans, nested values and the skipped status keys yield nothing.
            return json.keys().asSequence()
                .filter { it !in skipKeys }
                .mapNotNull { key ->
                    when (val value = json.opt(key)) {
                        is String -> {
                            val id = value.trim()
                            val label = key.trim()
                            if (id.isNotEmpty() && label.isNotEmpty()) PickerItem(id = id, label = label) else null
                        }
                        is Number -> PickerItem(id = value.toString(), label = key.trim())
                        else -> null
                    }
                }
                .sortedBy { it.label.lowercase() }
                .toList()
        }

        /**
         * Duplicate lines are kept, and each line serves as both id and label.
         */
        private fun parsePlainTextList(text: String): List<PickerItem> {
            return text.lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { PickerItem(id = it, label = it) }
        }

        /**
         * Order and duplicates are preserved; elements that are not strings, numbers or objects,
         * such as nested arrays or booleans, are skipped.
         */
        private fun parseJsonArray(array: JSONArray): List<PickerItem> {
            val items = mutableListOf<PickerItem>()
            for (i in 0 until array.length()) {
                when (val element = array.get(i)) {
                    is String -> {
                        val text = element.trim()
                        if (text.isNotEmpty()) {
                            items.add(PickerItem(id = text, label = text))
                        }
                    }
                    is Number -> {
                        val text = element.toString()
                        items.add(PickerItem(id = text, label = text))
                    }
                    is JSONObject -> {
                        // optString returns "" for a missing key, so the first key present with
                        // non-blank text supplies the id.
                        val id = firstNonBlank(
                            element.optString("id"),
                            element.optString("pk"),
                            element.optString("value"),
                            element.optString("bid"),
                            element.optString("building_id"),
                            element.optString("rid"),
                            element.optString("room_id"),
                        )
                        // The label falls back to the id, so {"pk":5} gives label "5".
                        val label = firstNonBlank(
                            element.optString("name"),
                            element.optString("building_name"),
                            element.optString("room_name"),
                            element.optString("label"),
                            element.optString("text"),
                            element.optString("title"),
                            id,
                        )
                        if (label.isNotBlank()) {
                            // Without an id the label doubles as one, e.g. {"title":"Lobby"} gives
                            // id "Lobby"; objects with neither are dropped.
                            items.add(PickerItem(id = id.ifBlank { label }, label = label))
                        }
                    }
                }
            }
            return items
        }

        private fun firstNonBlank(vararg values: String): String {
            // Returns "" when every candidate is blank.
            return values.firstOrNull { it.isNotBlank() }.orEmpty()
        }

        /**
         * A JSON object without a non-blank "error" gives null directly; a body that is not a JSON
         * object, including a JSON array, goes to parseHtmlError.
         */
        internal fun parseError(body: String): String? {
            if (body.isBlank()) return null
            return try {
                JSONObject(body).optString("error").takeIf { it.isNotBlank() }
            } catch (e: Exception) {
                parseHtmlError(body)
            }
        }

        private fun parseHtmlError(body: String): String? {
            // Non-HTML text is returned as its first 500 characters.
            if (!body.contains("<html", ignoreCase = true)) {
                return body.take(500).takeIf { it.isNotBlank() }
            }
            val title = Regex("<title>([^<]+)</title>", RegexOption.IGNORE_CASE)
                .find(body)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
            val exceptionValue = Regex("class=\"exception_value\"[^>]*>([^<]+)", RegexOption.IGNORE_CASE)
                .find(body)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
            // Title and exception value are joined by a dash; if neither is found the first 500
            // characters of the page are used.
            return listOfNotNull(title, exceptionValue)
                .joinToString(" — ")
                .ifBlank { body.take(500) }
        }

        private fun formatHttpError(code: Int, body: String): String {
            // The raw body, trimmed and cut to 800 characters, is used only when parseError finds
            // nothing, e.g. {"detail":"x"} gives "HTTP 400: {"detail":"x"}"; an empty body gives
            // "HTTP 500: Empty response body".
            val detail = parseError(body)
                ?: body.takeIf { it.isNotBlank() }?.trim()?.take(800)
                ?: "Empty response body"
            return "HTTP $code: $detail"
        }

        /**
         * Only object bodies are read; arrays, plain text and malformed JSON all give null.
         */
        fun extractPreviewUrl(body: String): String? {
            if (body.isBlank()) return null
            return try {
                val trimmed = body.trim()
                if (trimmed.startsWith("{")) {
                    JSONObject(trimmed).optString("preview_url").takeIf { it.isNotBlank() }
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Valid JSON is re-indented by two spaces; blank, non-JSON or malformed input is returned
         * unchanged, untrimmed.
         */
        fun prettyJson(raw: String): String {
            if (raw.isBlank()) return raw
            return try {
                val trimmed = raw.trim()
                when {
                    trimmed.startsWith("{") -> JSONObject(trimmed).toString(2)
                    trimmed.startsWith("[") -> JSONArray(trimmed).toString(2)
                    else -> raw
                }
            } catch (e: Exception) {
                raw
            }
        }
    }
}
