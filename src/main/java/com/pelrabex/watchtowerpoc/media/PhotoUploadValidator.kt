/*
 * Rejects a photo file that is missing, empty or larger than MAX_BYTES, throwing an IOException
 * with a readable message. Otherwise it returns the same File unchanged.
 */
package com.pelrabex.watchtowerpoc.media

import java.io.File
import java.io.IOException

object PhotoUploadValidator {
    /**
     * 15 × 1024 × 1024 = 15,728,640 bytes; PhotoUploadPreparer reuses this value.
     */
    const val MAX_BYTES = 15L * 1024 * 1024

    fun validateForStreamUpload(file: File): File {
        if (!file.exists()) {
            throw IOException("Photo file does not exist: ${file.absolutePath}")
        }
        val size = file.length()
        if (size == 0L) {
            throw IOException("Photo file is empty.")
        }
        if (size > MAX_BYTES) {
            throw IOException(
                "Photo is ${formatBytes(size)}. Maximum is ${formatBytes(MAX_BYTES)}. " +
                    "Use No Photo or take a lower-resolution picture."
            )
        }
        return file
    }

    /**
     * Uses 1024-based units, so MAX_BYTES formats as "15.0 MB".
     */
    fun formatBytes(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            else -> "${String.format("%.1f", bytes / (1024.0 * 1024.0))} MB"
        }
    }
}
