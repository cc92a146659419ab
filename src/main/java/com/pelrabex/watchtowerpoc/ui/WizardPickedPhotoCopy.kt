/*
 * Copies a picked Uri's content into the given file when invoked. There is no dispatcher switch,
 * so the copy runs in the caller's coroutine context.
 */
package com.pelrabex.watchtowerpoc.ui

import android.content.Context
import android.net.Uri
import com.pelrabex.watchtowerpoc.media.PhotoImportHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class WizardPickedPhotoCopy(
    private val context: Context,
    private val uri: Uri,
    private val dest: File,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PhotoImportHelper.copyUriToFile(context, uri, dest)
    }
}
