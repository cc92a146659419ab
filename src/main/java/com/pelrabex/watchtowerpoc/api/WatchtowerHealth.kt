/*
 * Probes the Watchtower endpoint with one unauthenticated GET and turns the outcome into a
 * HealthCheckResult holding a reachable flag and a user-facing message. check() moves to the IO
 * dispatcher, builds a fresh client, and then classifies either the response code or the thrown
 * exception. No state is kept between calls.
 */
package com.pelrabex.watchtowerpoc.api

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lightweight reachability check for the public Watchtower site (no auth).
 */
object WatchtowerHealth {

    private const val DEFAULT_PROBE_URL = "https://portal.district.example/api/mobile/poi-types/"

    // The watchtower.baseUrl system property, when set, is probed instead (its public poi-types/).
    private val PROBE_URL: String
        get() = System.getProperty("watchtower.baseUrl")?.let { it + "poi-types/" } ?: DEFAULT_PROBE_URL

    suspend fun check(): HealthCheckResult = withContext(Dispatchers.IO) {
        // A new client is built on every call. The 12 s call timeout caps the whole exchange even
        // when connect and read each stay under their own limits.
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()

        val req = Request.Builder()
            .url(PROBE_URL)
            .get()
            .header("Cache-Control", "no-cache")
            .build()

        try {
            client.newCall(req).execute().use { resp ->
                // Public endpoint should return 200 without session.
                // Any 4xx still means the server is reachable.
                when {
                    resp.isSuccessful -> HealthCheckResult(true, "Watchtower is reachable")
                    // A 4xx still proves the host answered, for example a 404. Only other
                    // non-success codes, such as a 5xx, report false.
                    resp.code in 400..499 -> HealthCheckResult(true, "Watchtower is reachable")
                    else -> HealthCheckResult(false, "Watchtower returned HTTP ${resp.code}")
                }
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so this catch must come before
            // the IOException one to give the timeout message.
            HealthCheckResult(false, "Watchtower timed out \u2014 check Wi\u2011Fi or cellular data")
        } catch (e: IOException) {
            HealthCheckResult(
                false,
                e.message ?: "Cannot reach Watchtower",
            )
        } catch (e: Exception) {
            // Any other exception thrown by the call becomes an unreachable result instead of
            // escaping check().
            HealthCheckResult(false, e.message ?: "Cannot reach Watchtower")
        }
    }
}
