/*
 * Runs one stored submission: loads the request from PoiSubmitStore, prepares any attached photo,
 * then sends everything through WatchtowerApi.submitLocationPoi. Progress labels go to onPhase in
 * order, and "done" is sent only on success. execute lets no exception escape: each error becomes
 * a PoiSubmitOutcome.Failure whose phase names the step that failed.
 */
package com.pelrabex.watchtowerpoc.submit

import android.content.Context
import com.pelrabex.watchtowerpoc.api.WatchtowerApi
import com.pelrabex.watchtowerpoc.media.PhotoUploadPreparer
import com.pelrabex.watchtowerpoc.media.PhotoUploadValidator
import com.pelrabex.watchtowerpoc.util.CrashLog
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Runs the Watchtower upload for a stored submit request.
 */
object PoiSubmitWorker {
    /**
     * Catches anything executeInternal does not handle, such as a missing request file. It logs
     * the error and labels it phase "worker".
     */
    fun execute(context: Context, submitId: String, onPhase: (String) -> Unit): PoiSubmitOutcome {
        return try {
            executeInternal(context, submitId, onPhase)
        } catch (throwable: Throwable) {
            CrashLog.record(context, "submit-worker:$submitId", throwable)
            failure(throwable, phase = "worker")
        }
    }

    private fun executeInternal(
        context: Context,
        submitId: String,
        onPhase: (String) -> Unit,
    ): PoiSubmitOutcome {
        onPhase("reading request")
        val request = PoiSubmitStore.readRequest(context, submitId)

        val uploadPhoto = request.photoPath?.let { path ->
            onPhase("preparing JPEG photo")
            try {
                val prepared = PhotoUploadPreparer.prepare(File(path))
                CrashLog.breadcrumb(
                    context,
                    "photo prepared: ${prepared.length()} bytes jpeg=${prepared.absolutePath.endsWith(".jpg")}",
                )
                prepared
            } catch (throwable: Throwable) {
                // Returns from executeInternal, not just the let block, so a photo that cannot be
                // prepared stops the submit before any upload. This path is not passed to
                // CrashLog.record.
                return failure(throwable, phase = "preparing photo")
            }
        }

        // The size shown is that of the prepared file, not the original photo.
        onPhase(
            if (uploadPhoto != null) {
                "uploading photo (" + PhotoUploadValidator.formatBytes(uploadPhoto.length()) + ")"
            } else {
                "uploading waypoint (no photo)"
            },
        )
        CrashLog.breadcrumb(
            context,
            "submit bid=${request.bid} room=${request.roomId} type=${request.poiType} " +
                "lat=${request.latitude} lng=${request.longitude} photo=${uploadPhoto != null}",
        )

        // Any error from the API call is logged and returned with phase "uploading".
        return try {
            val result = WatchtowerApi(request.session).submitLocationPoi(
                request.bid,
                request.roomId,
                request.latitude,
                request.longitude,
                request.poiType,
                request.description,
                request.name,
                request.barcode,
                uploadPhoto,
            )
            onPhase("done")
            PoiSubmitOutcome.Success(
                previewUrl = result.previewUrl,
                rawBody = result.rawBody,
            )
        } catch (throwable: Throwable) {
            CrashLog.record(context, "submit-upload:$submitId", throwable)
            failure(throwable, phase = "uploading")
        }
    }

    /**
     * An OutOfMemoryError gets a message naming the phase, e.g. "Out of memory during uploading.".
     * An ApiException uses its message or a generic rejection text. Anything else uses its message
     * or, if that is null, its simple class name.
     */
    private fun failure(error: Throwable, phase: String): PoiSubmitOutcome.Failure =
        PoiSubmitOutcome.Failure(
            summary = when (error) {
                is OutOfMemoryError -> "Out of memory during $phase."
                is WatchtowerApi.ApiException -> error.message ?: "Watchtower rejected the submit"
                else -> error.message ?: error.javaClass.simpleName
            },
            details = stackTrace(error),
            phase = phase,
        )

    /**
     * Keeps only the first 25 lines of the printed trace.
     */
    private fun stackTrace(error: Throwable): String {
        val writer = StringWriter()
        error.printStackTrace(PrintWriter(writer))
        return writer.toString().lineSequence().take(25).joinToString("\n")
    }
}
