/*
 * Builds a camera intent that tries to open a panorama mode writing to the given URI. Candidates
 * are tried in a fixed order: Google Camera with panorama extras, then Google Camera's pano
 * capture action. After those come three ACTION_IMAGE_CAPTURE variants, the last with no panorama
 * extras. The first candidate that some installed activity resolves is returned, carrying read and
 * write URI grant flags so the camera app can use outputUri.
 */
package com.pelrabex.watchtowerpoc.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

object PanoramaCameraHelper {
    fun buildLaunchIntent(context: Context, outputUri: Uri): Intent {
        val candidates = listOf(
            googleCameraPanoramaIntent(outputUri),
            googleCapturePanoIntent(),
            samsungPanoramaIntent(outputUri),
            genericPanoramaIntent(outputUri),
            fallbackCameraIntent(outputUri)
        )

        candidates.forEach { intent ->
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Resolution ignores extras, so the three unpackaged ACTION_IMAGE_CAPTURE candidates
            // resolve or fail together, and the first of them wins whenever any camera app is
            // present.
            if (intent.resolveActivity(context.packageManager) != null) {
                return intent
            }
        }
        // Reached only when nothing resolved; this fresh intent has no URI grant flags.
        return fallbackCameraIntent(outputUri)
    }

    private fun googleCameraPanoramaIntent(outputUri: Uri): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            setPackage("com.google.android.GoogleCamera")
            putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
            putExtra("com.google.android.apps.camera.MODE", "PANORAMA")
            putExtra("mode", "PANORAMA")
        }
    }

    /**
     * Carries no EXTRA_OUTPUT, so when chosen the capture is not directed to outputUri by this
     * intent.
     */
    private fun googleCapturePanoIntent(): Intent {
        return Intent("com.google.android.camera.action.CAPTURE_PANO").apply {
            setPackage("com.google.android.GoogleCamera")
        }
    }

    private fun samsungPanoramaIntent(outputUri: Uri): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
            putExtra("cam_mode", "panorama")
            putExtra("capture_mode", "panorama")
            putExtra("mode", "panorama")
        }
    }

    private fun genericPanoramaIntent(outputUri: Uri): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
            putExtra("captureMode", "panorama")
            putExtra("panorama", true)
            putExtra("mode", "panorama")
        }
    }

    private fun fallbackCameraIntent(outputUri: Uri): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        }
    }
}
