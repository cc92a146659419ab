package com.pelrabex.watchtowerpoc.submit

import android.content.Context
import com.pelrabex.watchtowerpoc.location.GeoFix
import com.pelrabex.watchtowerpoc.location.LocationHelper
import com.pelrabex.watchtowerpoc.media.PhotoUploadPreparer
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pre-acquires GPS + prepared photo ahead of submit, so the later one-tap submit doesn't block
 * on a GPS lock or a bitmap downscale. Every resolve method falls back to the synchronous path
 * when nothing usable was prepared.
 *
 * Only the JPEG prepare hops to IO.
 */
class SubmitPrewarm(private val scope: CoroutineScope) {
    var location: GeoFix? = null
        private set
    private var locationFetchedAtMs = 0L

    var preparedPhoto: File? = null
        private set

    var status: String? = null
        private set

    private var locationJob: Job? = null
    private var photoJob: Job? = null

    fun warmLocation(context: Context) {
        // Only the latest warm-up may write location and status; an earlier running job is
        // cancelled first.
        locationJob?.cancel()
        status = "Getting GPS…"
        locationJob = scope.launch {
            try {
                val fix = LocationHelper.getHighAccuracyLocation(context)
                location = fix
                locationFetchedAtMs = System.currentTimeMillis()
                status = "GPS ready"
            } catch (e: Exception) {
                // A cancelled warm-up leaves status to the newer call.
                if (e is CancellationException) throw e
                // A failed warm-up leaves any earlier fix and its timestamp in place.
                status = null // fall back to a synchronous lock at submit time
            }
        }
    }

    fun warmPhoto(photo: File?) {
        photoJob?.cancel()
        // Missing or zero-byte photos clear any earlier prepared file instead of keeping one from
        // a previous photo.
        if (photo == null || !photo.exists() || photo.length() == 0L) {
            preparedPhoto = null
            return
        }
        photoJob = scope.launch {
            try {
                // The result comes back to the scope's thread, where a cancelled job drops it, so an
                // older prepare never overwrites a newer or cleared photo.
                preparedPhoto = withContext(Dispatchers.IO) { PhotoUploadPreparer.prepare(photo) }
                status = "Photo ready"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                preparedPhoto = null
            }
        }
    }

    // GPS can go stale between prime and tap; reuse a cached fix only while it is at most
    // 90 s old. Outside that window (or with no fix) we re-lock the same way.
    suspend fun resolveLocation(context: Context): GeoFix? {
        val loc = location
        val age = System.currentTimeMillis() - locationFetchedAtMs
        // A fix is reused only when its age is 0 to 90 000 ms inclusive; a negative age (clock
        // moved back) or 90 001 ms forces a fresh lock.
        if (loc != null && age in 0 until 90_001L) return loc
        val fresh = LocationHelper.getHighAccuracyLocation(context)
        location = fresh
        locationFetchedAtMs = System.currentTimeMillis()
        return fresh
    }

    suspend fun resolvePhoto(photo: File?): File? {
        if (photo == null) return null
        // Joining here keeps a half-written prepared file from being skipped for a duplicate
        // prepare; if the job was cancelled, join returns at once.
        photoJob?.join() // wait for a running prime to finish
        // The prepared file may have been deleted since priming, so existence is checked before
        // reuse.
        val ready = preparedPhoto?.takeIf { it.exists() }
        if (ready != null) return ready
        // Prime failed or photo replaced — prepare just this one (off the main thread).
        return withContext(Dispatchers.IO) { PhotoUploadPreparer.prepare(photo) }
    }

    // Drop the prepared JPEG only; the raw photo is left untouched.
    fun clearPhoto() {
        photoJob?.cancel()
        preparedPhoto = null
    }

    fun reset() {
        locationJob?.cancel()
        photoJob?.cancel()
        location = null
        preparedPhoto = null
        status = null
        // Zero makes the next age check depend on the current time alone, so resolveLocation
        // re-locks because location is null.
        locationFetchedAtMs = 0L
    }
}
