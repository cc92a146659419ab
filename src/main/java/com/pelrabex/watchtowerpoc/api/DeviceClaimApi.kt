package com.pelrabex.watchtowerpoc.api

import android.content.Context
import android.os.Build
import com.pelrabex.watchtowerpoc.data.SessionParser
import com.pelrabex.watchtowerpoc.location.GeoFix
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Claims this phone with a claim key; the answer carries the session token for the other calls.
 */
class DeviceClaimApi(
    private val client: OkHttpClient = WatchtowerApi.defaultClient(),
) {
    fun claimDevice(claimKey: String, location: GeoFix, deviceLabel: String): ClaimResult {
        // The claim key travels as the session query parameter, as the login QR link carries it;
        // the fields travel in headers, like submitLocationPoi.
        val api = WatchtowerApi(claimKey, client)
        val request = Request.Builder()
            .url(api.endpoint("claim-device"))
            .post(ByteArray(0).toRequestBody())
            .header("Lat", api.formatCoord(location.latitude))
            .header("Lng", api.formatCoord(location.longitude))
            .header("device-label", deviceLabel)
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw WatchtowerApi.ApiException(WatchtowerApi.parseError(body) ?: "HTTP ${response.code}")
            }
            val token = SessionParser.parse(body)
                ?: throw WatchtowerApi.ApiException(WatchtowerApi.parseError(body) ?: "Watchtower sent no session token")
            val json = runCatching { JSONObject(body.trim()) }.getOrNull()
            return ClaimResult(
                sessionToken = token,
                message = json?.optString("message")?.takeIf { it.isNotBlank() },
                expiresAtEpochSec = json?.optLong("expires_at")?.takeIf { it > 0L },
            )
        }
    }

    companion object {
        /** Maker and model, e.g. "Google Pixel 8", so the server can tell claimed phones apart. */
        fun deviceLabel(context: Context): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }
}
