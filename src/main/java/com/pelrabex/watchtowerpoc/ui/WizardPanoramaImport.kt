/*
 * Imports a chosen panorama Uri as the wizard photo while updating Compose state. It shows loading
 * with a status message and copies the Uri into a new photo file. It then stores that file as the
 * current photo, closes the panorama confirmation and moves to the Name step. Any exception goes
 * to reportFailure with Photo as the retry step.
 */
package com.pelrabex.watchtowerpoc.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelrabex.watchtowerpoc.media.PhotoImportHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WizardPanoramaImport(
    private val loading: MutableState<Boolean>,
    private val statusText: MutableState<String?>,
    private val context: Context,
    private val candidate: Uri,
    private val photoFile: MutableState<File?>,
    private val photoUri: MutableState<Uri?>,
    private val showPanoramaConfirm: MutableState<Boolean>,
    private val step: MutableState<WizardStep>,
    private val errorDialog: MutableState<ErrorDetails?>,
    private val error: MutableState<String?>,
    private val loadingRooms: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            loading.value = true
            statusText.value = "Saving panorama…"
            val dest = createPhotoFile(context)
            // The copy runs on Dispatchers.IO so that it is kept off the caller's dispatcher.
            withContext(Dispatchers.IO) {
                PhotoImportHelper.copyUriToFile(context, candidate, dest)
            }
            setPhotoFromFile(context, photoFile, photoUri, dest)
            showPanoramaConfirm.value = false
            step.value = WizardStep.Name
        } catch (e: Exception) {
            // If the exception has no message, a fixed fallback text is used instead.
            reportFailure(
                step,
                errorDialog,
                context,
                error,
                loading,
                loadingRooms,
                statusText,
                e.message ?: "Could not use panorama photo",
                e,
                retryStep = WizardStep.Photo,
                title = "Panorama import failed",
            )
        } finally {
            // Runs after both success and failure, so loading and the status line end up cleared
            // either way.
            loading.value = false
            statusText.value = null
        }
    }
}
