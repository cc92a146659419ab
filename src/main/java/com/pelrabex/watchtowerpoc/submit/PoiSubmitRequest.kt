/*
 * Everything one submit needs. It is stored under the submit id before the worker runs; barcode
 * and photoPath may be null.
 */
package com.pelrabex.watchtowerpoc.submit

data class PoiSubmitRequest(
    val session: String,
    val bid: String,
    val roomId: String,
    val latitude: Double,
    val longitude: Double,
    val poiType: String,
    val description: String,
    val name: String,
    val barcode: String?,
    val photoPath: String?
)
