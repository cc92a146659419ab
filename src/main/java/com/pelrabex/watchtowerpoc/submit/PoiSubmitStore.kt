/*
 * Stores one POI submission as three files per id in a "poi_submit" folder under the app's files
 * directory: request JSON, plain-text phase, and outcome JSON. writeRequest sets the phase to
 * "queued", and writeOutcome moves it to "done" or "failed", so a caller can poll readPhase and
 * then readOutcome. All writes go through writeAtomic, and clear deletes the three files.
 */
package com.pelrabex.watchtowerpoc.submit

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.UUID

object PoiSubmitStore {
    private const val DIR = "poi_submit"

    /** Generates a new random request id. */
    fun newId(): String = UUID.randomUUID().toString()

    /**
     * A null barcode or photoPath is stored as an empty string, and readRequest turns it back into
     * null. The phase becomes "queued" only after the request file is written.
     */
    fun writeRequest(context: Context, id: String, request: PoiSubmitRequest) {
        JSONObject()
            .put("session", request.session)
            .put("bid", request.bid)
            .put("room_id", request.roomId)
            .put("latitude", request.latitude)
            .put("longitude", request.longitude)
            .put("poi_type", request.poiType)
            .put("description", request.description)
            .put("name", request.name)
            .put("barcode", request.barcode ?: "")
            .put("photo_path", request.photoPath ?: "")
            .let { writeAtomic(file(context, "request_$id.json"), it.toString()) }
        writePhase(context, id, "queued")
    }

    /**
     * Throws if the request file is missing or a required key is absent. Optional fields are
     * trimmed first, so a barcode of "  " comes back as null.
     */
    fun readRequest(context: Context, id: String): PoiSubmitRequest {
        val r = JSONObject(file(context, "request_$id.json").readText())
        return PoiSubmitRequest(
            session = r.getString("session"),
            bid = r.getString("bid"),
            roomId = r.getString("room_id"),
            latitude = r.getDouble("latitude"),
            longitude = r.getDouble("longitude"),
            poiType = r.getString("poi_type"),
            description = r.getString("description"),
            name = r.getString("name"),
            barcode = r.optString("barcode", "").trim().takeIf { it.isNotBlank() },
            photoPath = r.optString("photo_path", "").trim().takeIf { it.isNotBlank() },
        )
    }

    fun writePhase(context: Context, id: String, phase: String) {
        writeAtomic(file(context, "phase_$id.txt"), phase)
    }

    /**
     * Returns null when the phase file is missing or holds only whitespace.
     */
    fun readPhase(context: Context, id: String): String? =
        file(context, "phase_$id.txt").takeIf { it.exists() }?.readText()?.trim()
            ?.takeIf { it.isNotBlank() }

    /**
     * The outcome file is written before the phase changes to "done" or "failed".
     */
    fun writeOutcome(context: Context, id: String, outcome: PoiSubmitOutcome) {
        val json = when (outcome) {
            is PoiSubmitOutcome.Success ->
                JSONObject().put("status", "success")
                    .put("preview_url", outcome.previewUrl ?: "")
                    .put("raw_body", outcome.rawBody)
            is PoiSubmitOutcome.Failure ->
                JSONObject().put("status", "failure")
                    .put("summary", outcome.summary)
                    .put("details", outcome.details)
                    .put("phase", outcome.phase)
        }
        writeAtomic(file(context, "outcome_$id.json"), json.toString())
        writePhase(context, id, if (outcome is PoiSubmitOutcome.Success) "done" else "failed")
    }

    /**
     * Returns null when there is no outcome file or its status is neither "success" nor "failure".
     * A blank preview_url becomes null, and missing failure fields fall back to fixed defaults.
     */
    fun readOutcome(context: Context, id: String): PoiSubmitOutcome? {
        val f = file(context, "outcome_$id.json")
        if (!f.exists()) return null
        val o = JSONObject(f.readText())
        return when (o.optString("status")) {
            "success" -> PoiSubmitOutcome.Success(
                previewUrl = o.optString("preview_url").takeIf { it.isNotBlank() },
                rawBody = o.optString("raw_body", ""),
            )
            "failure" -> PoiSubmitOutcome.Failure(
                summary = o.optString("summary", "Submit failed"),
                details = o.optString("details", ""),
                phase = o.optString("phase", "unknown"),
            )
            else -> null
        }
    }

    /** Removes all files stored for a request. */
    fun clear(context: Context, id: String) {
        listOf("request_$id.json", "outcome_$id.json", "phase_$id.txt").forEach {
            file(context, it).delete()
        }
    }

    /**
     * Creates the folder on each lookup if it is missing.
     */
    private fun file(context: Context, name: String): File =
        File(File(context.filesDir, DIR).apply { mkdirs() }, name)

    /**
     * The full content goes into a sibling "<name>.tmp" file first, and that file then replaces
     * the target.
     */
    private fun writeAtomic(target: File, content: String) {
        val parent = target.parentFile ?: return
        parent.mkdirs()
        val temp = File(parent, "${target.name}.tmp")
        temp.writeText(content)
        if (target.exists()) target.delete()
        // If the rename fails, the temp file is copied over the target and then removed.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    }
}
