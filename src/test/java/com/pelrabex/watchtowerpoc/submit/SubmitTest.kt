package com.pelrabex.watchtowerpoc.submit

import android.os.Looper.getMainLooper
import com.pelrabex.watchtowerpoc.HostRule
import com.pelrabex.watchtowerpoc.data.SessionStore
import com.pelrabex.watchtowerpoc.submit.PoiSubmitOutcome.Failure
import com.pelrabex.watchtowerpoc.submit.PoiSubmitOutcome.Success
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SubmitTest {
    /**
     * signedIn = true is needed because request() reads the stored session with !!.
     */
    @get:Rule val host = HostRule(signedIn = true)
    private val app get() = host.app

    private fun request(bid: String = "12", photo: String? = null) =
        PoiSubmitRequest(SessionStore(app).get()!!, bid, "101", 52.5, 13.4, "door", "Front", "Main door", "BC-1", photo)

    /**
     * Runs the worker on this thread and collects each phase it reports.
     */
    private fun submit(request: PoiSubmitRequest): Pair<PoiSubmitOutcome, List<String>> {
        val id = PoiSubmitStore.newId()
        PoiSubmitStore.writeRequest(app, id, request)
        val phases = mutableListOf<String>()
        return PoiSubmitWorker.execute(app, id) { phases += it } to phases
    }

    // Request, phase and outcome are kept per id until cleared.
    @Test fun storeRoundTrip() {
        val id = PoiSubmitStore.newId()
        val request = request().copy(barcode = null)
        PoiSubmitStore.writeRequest(app, id, request)
        assertEquals(request to "queued", PoiSubmitStore.readRequest(app, id) to PoiSubmitStore.readPhase(app, id))
        // Writing an outcome also sets the phase: "done" for success, "failed" for failure,
        // whatever phase the failure names.
        for ((outcome, phase) in listOf(Success(null, "{}") to "done", Failure("No network", "trace", "uploading") to "failed")) {
            PoiSubmitStore.writeOutcome(app, id, outcome)
            assertEquals(outcome to phase, PoiSubmitStore.readOutcome(app, id) to PoiSubmitStore.readPhase(app, id))
        }
        PoiSubmitStore.clear(app, id)
        assertNull(PoiSubmitStore.readOutcome(app, id) ?: PoiSubmitStore.readPhase(app, id))
        // After clear the request is gone too; reading it throws rather than giving null.
        assertThrows(Exception::class.java) { PoiSubmitStore.readRequest(app, id) }
    }

    // A photo that can't be prepared stops before the upload; a refused or unreachable upload fails in "uploading".
    @Test fun workerFailurePhases() {
        val missing = submit(request(photo = File(app.filesDir, "none.jpg").path)).first as Failure
        assertEquals("preparing photo" to "Photo file is missing or empty.", missing.phase to missing.summary)
        // The server refuses a building outside the account's list with 400; the summary keeps
        // both status and message.
        val refused = submit(request(bid = "20")).first as Failure
        assertEquals("uploading" to "HTTP 400: Unknown building 20", refused.phase to refused.summary)
        // Port 1 on loopback refuses the connection, so the upload fails without any HTTP answer.
        System.setProperty("watchtower.baseUrl", "http://127.0.0.1:1/api/mobile/")
        assertEquals("uploading", (submit(request()).first as Failure).phase)
    }

    // The photo is sent as is, a name beyond ASCII too; the phases run to "done" and the outcome carries the preview link.
    @Test fun workerSuccess() {
        val jpeg = File(app.filesDir, "p.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
        val (outcome, phases) = submit(request(photo = jpeg.path).copy(name = "Haupttür ✓"))
        // 4 B is the size of the 4-byte JPEG, which goes out without re-encoding.
        assertEquals(listOf("reading request", "preparing JPEG photo", "uploading photo (4 B)", "done"), phases)
        val poi = host.server.storedPois().single()
        assertEquals(listOf("12", "101", "door", "Haupttür ✓", "Front", "BC-1"), listOf("bid", "room_id", "poi_type", "name", "description", "barcode").map { poi[it] })
        assertArrayEquals(jpeg.readBytes(), host.server.storedPhoto(poi["id"]))
        assertEquals("${host.server.baseUrl()}poi-preview/${poi["id"]}/", (outcome as Success).previewUrl)
    }

    // A request that can't be saved (its folder is a file here) fails that start only; the next submit runs.
    @Test fun runnerFreesSlotAfterFailedStart() {
        // A plain file named poi_submit leaves the store unable to create its folder.
        val blocker = File(app.filesDir, "poi_submit").apply { writeText("") }
        assertThrows(Exception::class.java) { PoiSubmitRunner.start(app, request()) { _, _ -> } }
        blocker.delete()
        var outcome: PoiSubmitOutcome? = null
        PoiSubmitRunner.start(app, request()) { _, result -> outcome = result }
        // The runner uses real threads, so this polls for up to 20 s, idling the main looper so
        // main-thread callbacks run.
        val deadline = System.currentTimeMillis() + 20_000
        while (outcome == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(getMainLooper()).idle()
        }
        assertTrue(outcome is Success)
    }

    // A photo cleared while its prepare still runs stays cleared: the older prepare writes nothing back.
    @Test fun prewarmClearedPhotoStaysCleared() {
        // A 4000 x 3000 PNG keeps the prepare running long enough for clearPhoto to arrive
        // mid-way.
        val png = File(app.filesDir, "p.png").also { ImageIO.write(BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", it) }
        lateinit var prewarm: SubmitPrewarm
        runTest {
            prewarm = SubmitPrewarm(this)
            prewarm.warmPhoto(png)
            runCurrent()
            Thread.sleep(100) // the prepare is under way
            prewarm.clearPhoto()
        }
        assertNull(prewarm.preparedPhoto)
    }

    // A fix is reused up to 90 s after its lock; later, or after reset(), a fresh lock is taken.
    // (Only SubmitPrewarm is instrumented, so its System.currentTimeMillis follows the Robolectric clock.)
    @Config(instrumentedPackages = ["com.pelrabex.watchtowerpoc.submit.SubmitPrewarm"])
    @Test fun prewarmReuseWindow() {
        // A plain Job scope rather than the test scope, so the prewarm outlives each runTest in
        // resolve().
        val prewarm = SubmitPrewarm(CoroutineScope(Job()))
        fun resolve(): Double {
            var latitude = 0.0
            runTest {
                launch { latitude = prewarm.resolveLocation(app)!!.latitude }
                runCurrent()
                shadowOf(getMainLooper()).idle()
                advanceUntilIdle()
            }
            return latitude
        }
        assertEquals(52.520008, resolve(), 0.0)
        host.setGpsFix(10.0)
        // At exactly 90 s the old fix is still reused; one more millisecond takes the new fix at
        // 10.0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(90))
        assertEquals(52.520008, resolve(), 0.0)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(10.0, resolve(), 0.0)
        host.setGpsFix(20.0)
        prewarm.reset()
        assertEquals(20.0, resolve(), 0.0)
    }
}
