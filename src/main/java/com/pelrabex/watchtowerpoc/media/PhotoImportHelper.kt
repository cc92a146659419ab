/*
 * Copies a picked photo from a content URI into a local file and passes it to ImageCompressor for
 * upload preparation. importAndPrepare runs the copy first and then the preparation. Each step
 * checks that the file exists and is non-empty. Every failure, including memory exhaustion,
 * surfaces as an IOException with a user-facing message.
 */
package com.pelrabex.watchtowerpoc.media

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object PhotoImportHelper {
    private const val COPY_BUFFER = 8 * 1024

    fun copyUriToFile(context: Context, uri: Uri, dest: File) {
        // A null stream from the resolver is treated as unreadable, before dest is ever created.
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Could not read photo. Grant Photos permission or pick a different image.")
        input.use { stream ->
            FileOutputStream(dest).use { out ->
                stream.copyTo(out, COPY_BUFFER)
            }
        }
        // Catches a source that yielded zero bytes; the empty dest file stays on disk.
        if (!dest.exists() || dest.length() == 0L) {
            throw IOException("Photo import produced an empty file.")
        }
    }

    fun importAndPrepare(context: Context, uri: Uri, dest: File): File {
        copyUriToFile(context, uri, dest)
        return prepareForUpload(dest)
    }

    /** Prepares an already-imported file for upload, reporting memory exhaustion as an IOException. */
    fun prepareForUpload(source: File): File {
        if (!source.exists() || source.length() == 0L) {
            throw IOException("Photo file is missing or empty.")
        }
        return try {
            ImageCompressor.prepareUploadFile(source)
        } catch (oom: OutOfMemoryError) {
            throw IOException(
                "Photo is too large for this device (${formatBytes(source.length())}). Try a smaller image or No Photo.",
                oom
            )
        }
    }

    /**
     * 1536 gives "1 KB" by integer division and 3,670,016 gives "3.5 MB"; the decimal separator
     * follows the default locale.
     */
    fun formatBytes(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            else -> "${String.format("%.1f", bytes / (1024.0 * 1024.0))} MB"
        }
    }
}
