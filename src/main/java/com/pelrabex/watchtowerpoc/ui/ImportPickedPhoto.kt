/*
 * Copies a user-picked photo into a newly created app file off the main thread and, on success,
 * moves the wizard on to naming; any exception is reported with a retry that returns to the photo
 * step.
 */
package com.pelrabex.watchtowerpoc.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedPhoto(
    loading: MutableState<Boolean>,
    statusText: MutableState<String?>,
    context: Context,
    uri: Uri,
    photoFile: MutableState<File?>,
    photoUri: MutableState<Uri?>,
    step: MutableState<WizardStep>,
    errorDialog: MutableState<ErrorDetails?>,
    error: MutableState<String?>,
    loadingRooms: MutableState<Boolean>
) {
    try {
        setLoading(loading, true)
        setStatusText(statusText, "Saving photo…")
        val dest = createPhotoFile(context)
        // The copy object is handed to withContext as its block, so it runs on the IO dispatcher
        // while this coroutine suspends.
        withContext(Dispatchers.IO, WizardPickedPhotoCopy(context, uri, dest))
        // This is reached only if the copy returned without throwing.
        setPhotoFromFile(context, photoFile, photoUri, dest)
        setStep(step, WizardStep.Name)
    } catch (e: Exception) {
        reportFailure(
            step, errorDialog, context, error, loading, loadingRooms, statusText,
            e.message ?: "Could not load photo",
            e, retryStep = WizardStep.Photo, title = "Photo import failed",
        )
    } finally {
        // The finally block runs after both success and reportFailure, so loading and status are
        // always cleared last.
        setLoading(loading, false)
        setStatusText(statusText, null)
    }
}
