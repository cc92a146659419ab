/*
 * Checks a photo against the 15 MB limit shared with PhotoUploadValidator. JPEGs pass through
 * unchanged, and any other format goes to ImageCompressor. The size check runs first, so an
 * oversized JPEG is still rejected. A small non-JPEG can come back unchanged from the compressor's
 * own size shortcut.
 */
package com.pelrabex.watchtowerpoc.media

import java.io.File
import java.io.IOException

object PhotoUploadPreparer {
    const val MAX_BYTES = PhotoUploadValidator.MAX_BYTES

    fun prepare(file: File): File {
        if (!file.exists() || file.length() == 0L) {
            throw IOException("Photo file is missing or empty.")
        }
        if (file.length() > MAX_BYTES) {
            throw IOException(
                "Photo is ${PhotoUploadValidator.formatBytes(file.length())}. " +
                    "Maximum is ${PhotoUploadValidator.formatBytes(MAX_BYTES)}."
            )
        }
        return if (isJpeg(file)) file else ImageCompressor.prepareUploadFile(file)
    }

    // JPEG files start with the SOI marker 0xFF 0xD8.
    private fun isJpeg(file: File): Boolean {
        return file.inputStream().use { stream ->
            val b1 = stream.read()
            val b2 = stream.read()
            b1 == 0xFF && b2 == 0xD8
        }
    }
}
