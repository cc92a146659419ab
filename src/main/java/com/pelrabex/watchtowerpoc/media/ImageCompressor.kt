/*
 * Turns a photo file into one fit for upload. It rejects missing, empty or over-80 MB files and
 * returns small images untouched. Otherwise it decodes a downsampled RGB_565 bitmap and writes it
 * as a quality-80 JPEG beside the source. Dimensions come from a bounds-only decode first, so the
 * full-size pixels are never decoded. An OutOfMemoryError raised during compression is rethrown as
 * an IOException, so callers handle one failure type.
 */
package com.pelrabex.watchtowerpoc.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageCompressor {
    private const val TAG = "ImageCompressor"
    /**
     * 80 × 1024 × 1024 = 83,886,080 bytes, checked before any decoding starts.
     */
    private const val MAX_SOURCE_BYTES = 80L * 1024L * 1024L
    private const val MAX_DIMENSION = 1280
    private const val JPEG_QUALITY = 80

    fun prepareUploadFile(source: File): File {
        if (!source.exists() || source.length() == 0L) {
            throw IOException("Photo file is missing or empty.")
        }
        if (source.length() > MAX_SOURCE_BYTES) {
            throw IOException("Photo is too large (${source.length() / (1024 * 1024)} MB). Pick a smaller image.")
        }
        return try {
            compressInternal(source)
        } catch (oom: OutOfMemoryError) {
            Log.e(TAG, "OOM compressing image", oom)
            throw IOException("Photo is too large for available memory. Try No Photo.", oom)
        }
    }

    private fun compressInternal(source: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only outWidth and outHeight are filled; an unreadable file
        // leaves them non-positive, caught just below.
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) {
            throw IOException("Could not read image dimensions.")
        }

        // Skips re-encoding when the longer side is at most 1280 px and the file is at most
        // 1,500,000 bytes; the caller then gets the same File back.
        if (maxOf(width, height) <= MAX_DIMENSION && source.length() <= 1_500_000L) {
            return source
        }

        val sampleSize = calculateSampleSize(width, height, MAX_DIMENSION)
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        val decoded = BitmapFactory.decodeFile(source.absolutePath, decodeOpts)
            ?: throw IOException("Could not decode image for compression.")

        // The output goes in the source's directory and the source file is left in place.
        val dest = File(source.parentFile, "upload_${System.currentTimeMillis()}.jpg")
        try {
            FileOutputStream(dest).use { out ->
                if (!decoded.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                    throw IOException("JPEG compression failed.")
                }
            }
        } finally {
            // Recycling in finally releases the bitmap's memory even when compress fails or
            // throws.
            decoded.recycle()
        }

        Log.i(
            TAG,
            "Compressed ${source.length()} → ${dest.length()} (${width}x$height @${sampleSize}x)"
        )
        return dest
    }

    /**
     * Doubles the sample until both scaled sides are within maxDim; for example 4000x3000 with
     * 1280 goes to 2 (2000x1500), then 4 (1000x750), returning 4.
     */
    private fun calculateSampleSize(width: Int, height: Int, maxDim: Int): Int {
        var sample = 1
        var w = width
        var h = height
        while (w > maxDim || h > maxDim) {
            sample *= 2
            w = width / sample
            h = height / sample
        }
        while (maxOf(w, h) > maxDim * 2 && sample < 64) {
            sample *= 2
            w = width / sample
            h = height / sample
        }
        return sample.coerceAtLeast(1)
    }
}
