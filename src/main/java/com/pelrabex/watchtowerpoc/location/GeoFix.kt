package com.pelrabex.watchtowerpoc.location

/**
 * A single geolocation reading.
 *
 * @property latitude decimal degrees.
 * @property longitude decimal degrees.
 * @property accuracyMeters estimated error radius in meters (smaller = better).
 * @property provider name of the location provider that produced it.
 * @property capturedAtMs epoch milliseconds when the fix was taken.
 */
data class GeoFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val provider: String,
    val capturedAtMs: Long,
) {
    /**
     * One-line human-readable summary, e.g.
     * "12.345678, 98.765432 \u00b7 \u00b155m \u00b7 gps \u00b7 12s ago".
     */
    fun summary(): String {
        // Integer division truncates, so 12,999 ms reads as 12s; the clamp keeps a fix stamped
        // ahead of the device clock from showing a negative age.
        val ageSeconds = ((System.currentTimeMillis() - capturedAtMs) / 1000L).coerceAtLeast(0L)
        // "%.6f" follows the default locale, so some locales print a decimal comma.
        val lat = "%.6f".format(latitude)
        val lon = "%.6f".format(longitude)
        // toInt() truncates, so 55.9 m shows as ±55m.
        return "$lat, $lon \u00b7 \u00b1${accuracyMeters.toInt()}m \u00b7 $provider \u00b7 ${ageSeconds}s ago"
    }
}
