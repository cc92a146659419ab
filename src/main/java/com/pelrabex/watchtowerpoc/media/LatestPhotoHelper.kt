/*
 * Finds the content URI of the most recently added image on external storage, or null. It checks
 * media-read permission first. It then queries MediaStore for IDs sorted by DATE_ADDED descending
 * and builds a URI from the first row's ID. Missing permission, no rows, a null cursor or any
 * exception all yield null.
 */
package com.pelrabex.watchtowerpoc.media

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import com.pelrabex.watchtowerpoc.permissions.AppPermissions

object LatestPhotoHelper {
    private const val TAG = "LatestPhotoHelper"

    fun latestImageUri(context: Context): Uri? {
        if (!AppPermissions.hasMediaRead(context)) {
            Log.w(TAG, "READ_MEDIA_IMAGES / READ_EXTERNAL_STORAGE not granted")
            return null
        }
        return try {
            val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED
            )
            val sort = "${MediaStore.Images.Media.DATE_ADDED} DESC"
            context.contentResolver.query(collection, projection, null, null, sort)?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                ContentUris.withAppendedId(collection, id)
            }
        } catch (security: SecurityException) {
            Log.e(TAG, "Gallery access denied", security)
            null
        } catch (e: Exception) {
            Log.e(TAG, "Could not read latest photo", e)
            null
        }
    }
}
