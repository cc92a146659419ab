/*
 * Runs the signed-in job tests through MainActivity under Robolectric: dashboard, the POI wizard's
 * photo paths and submit, the debug log, and crash capture. A RuleChain layers three rules: env
 * installs a recording default uncaught-exception handler, HostRule starts the server and saves a
 * session, and the compose rule then launches the activity. Tests drive the UI by visible text
 * through click and fill. They check results both on screen and in the server's stored devices,
 * POIs and photos. Gallery, registered under MediaStore's authority, answers the app's gallery
 * lookups with one test JPEG.
 */
package com.pelrabex.watchtowerpoc

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.os.ParcelFileDescriptor
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.pelrabex.watchtowerpoc.data.SessionParser
import com.pelrabex.watchtowerpoc.data.SessionStore
import com.pelrabex.watchtowerpoc.util.CrashLog
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PoiJobsTest {
    /**
     * Collects what reaches the default handler; crashCapture expects the app's handler to forward
     * exactly its one crash here.
     */
    private val passedOn = mutableListOf<Throwable>()
    // Outermost: a recording JVM-level crash handler (restored after), and for debugLog a crash recorded before start.
    private val env = TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                // Kept so finally can put the JVM handler back even if the test throws, keeping
                // the recorder out of later tests.
                val jvm = Thread.getDefaultUncaughtExceptionHandler()
                // Installed before the activity starts, so the app's own handler finds this one
                // already in place to pass crashes on to.
                Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
                try {
                    // Only debugLog gets a crash on record before launch, so the start-up toast
                    // about a previous crash appears in that test alone.
                    if (d.methodName == "debugLog") CrashLog.record(ApplicationProvider.getApplicationContext(), "earlier", IllegalStateException("old crash"))
                    base.evaluate()
                } finally {
                    Thread.setDefaultUncaughtExceptionHandler(jvm)
                }
            }
        }
    }
    /**
     * signedIn = true, so every test here starts on the dashboard, past login.
     */
    private val host = HostRule(signedIn = true)
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * env wraps host, which wraps compose, so the handler, server and session all exist before
     * MainActivity launches and are only removed after it closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(host).around(compose)

    /**
     * Each text is awaited and then clicked in turn, so a path such as building, room and type
     * reads as one call; onNodeWithText needs exactly one match.
     */
    private fun click(vararg texts: String) = texts.forEach {
        compose.waitForText(it)
        compose.onNodeWithText(it).performClick()
    }

    /**
     * Reads the first clip item as text; the !! make the test fail at once if nothing was copied.
     */
    private fun clip() = host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /**
     * Joins all Text strings of the single node containing sub, so long multi-part texts like the
     * debug log can be searched whole.
     */
    private fun text(sub: String) =
        compose.onNodeWithText(sub, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    // Session card, buildings count, UTC expiry, automatic GPS fix; Sign out clears the session.
    @Test fun dashboard() {
        // This text only appears once the dashboard has loaded the session's buildings from the
        // server.
        compose.waitForText("2 assigned buildings")
        // The card must show the stored token in masked form.
        compose.onNodeWithText(SessionParser.mask(SessionStore(host.app).get()!!)).assertExists()
        // expires_at is in epoch seconds, hence the * 1000 for the millisecond-based formatter.
        val exp = host.server.claimedDevices().single().getValue("expires_at").toLong()
        // Fixing Locale.US and UTC makes month names and hours match on any test machine.
        val utc = SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        compose.onNodeWithText("Expires ${utc.format(exp * 1000)} UTC").assertExists()
        // The location set by HostRule.setGpsFix, fetched automatically and shown with six
        // decimals.
        compose.waitForText("52.520008, 13.404954")
        click("Sign out")
        compose.waitForText("Scan login QR code")
        // Sign out must remove the stored session, not only change screens.
        assertNull(SessionStore(host.app).get())
    }

    /**
     * Empty description or barcode leave those fields untouched, so they are submitted blank.
     */
    private fun fill(name: String, description: String = "", barcode: String = "") {
        compose.onNodeWithText("Name (required)").performTextInput(name)
        if (description.isNotEmpty()) compose.onNodeWithText("Description").performTextInput(description)
        if (barcode.isNotEmpty()) compose.onNodeWithText("Barcode (optional)").performTextInput(barcode)
        click("Submit")
    }

    // A panorama camera that saves nothing here offers the gallery's newest image, a gallery pick is copied in, a
    // camera photo goes through the FileProvider, then a POI without photo, then a failed submit's error dialog.
    @Test fun poiWizard() {
        val activity = compose.activity
        // The JPEG the Gallery provider serves; it sits in poi_photos, where the app also copies
        // images, which the file-count check below depends on.
        val shot = activity.filesDir.resolve("poi_photos/gallery.jpg").apply { parentFile!!.mkdirs() }
        // An 8x8 bitmap compressed to JPEG makes a small but genuine image file.
        shot.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Picks building, room and POI type by their labels, then the panorama capture option.
        click("New POI / waypoint", "North Hall", "Server Room", "Fire extinguisher", "Panorama")
        // Gallery is registered under MediaStore's authority, so the app's query for the newest
        // image reaches it.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        // RESULT_OK with no data plays a panorama camera that saved nothing, which makes the app
        // offer the gallery's newest image.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        click("Use this panorama?", "OK")
        compose.waitForText("Name and details")
        // Back returns to the photo choice so the next path can be tried.
        click("Back", "Pick from gallery")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        val gallery = FileProvider.getUriForFile(activity, "com.pelrabex.watchtowerpoc.fileprovider", shot)
        // The pick answers with a FileProvider URI for the same test JPEG.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(gallery))
        compose.waitForText("Name and details")
        // The panorama fallback and the gallery pick should each have left one copy beside
        // gallery.jpg, both the same length as it.
        assertEquals(listOf(shot.length(), shot.length()), shot.parentFile!!.listFiles()!!.filter { it != shot }.map { it.length() })
        click("Back", "Take photo")
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The app must supply an output URI; the test writes the photo there itself, as a camera
        // app would.
        val out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.pelrabex.watchtowerpoc.fileprovider", out.authority)
        activity.contentResolver.openOutputStream(out)!!.use {
            // A 64x48 image, so it differs from the gallery file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        compose.waitForText("Photo: ")
        // The label must name a generated file such as poi_ followed by digits and .jpg, then a
        // bracketed detail; the actual text is the failure message.
        assertTrue(text("Photo: "), Regex("""Photo: poi_\d+\.jpg \(.+\)""").matches(text("Photo: ")))
        fill("Extinguisher 3", "By the door", "BC-42")
        compose.waitForText("POI submitted")
        compose.onNodeWithText("Open preview").assertExists()
        // single() also shows that the panorama and gallery steps submitted nothing.
        val poi = host.server.storedPois().single()
        // The ids the server knows for North Hall and Server Room, and the type sent lower-case.
        assertEquals(listOf("12", "103", "extinguisher", "Extinguisher 3", "By the door", "BC-42"),
            listOf("bid", "room_id", "poi_type", "name", "description", "barcode").map(poi::getValue))
        // A positive photo_bytes shows the camera file was uploaded.
        assertTrue(poi.getValue("photo_bytes").toInt() > 0)
        val jpeg = host.server.storedPhoto(poi.getValue("id"))
        // 0xFF 0xD8 opens every JPEG; and 0xFF turns signed bytes into 0..255.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })

        click("Dismiss")
        // The second POI skips the photo step.
        click("South Annex", "Boiler Room", "Door", "No photo")
        fill("Boiler door")
        compose.waitForText("POI submitted")
        val second = host.server.storedPois()[1]
        assertEquals(listOf("14", "202", "door", "Boiler door", "0"),
            listOf("bid", "room_id", "poi_type", "name", "photo_bytes").map(second::getValue))

        click("North Hall", "Room 101", "Door", "No photo")
        // Stopping the server before Submit makes the upload fail to connect.
        host.server.stop()
        fill("Lost door")
        compose.waitForText("Submit failed")
        // The expected text is the connection error, built with the port from the stopped server's
        // address.
        val summary = "Failed to connect to /127.0.0.1:" + Uri.parse(host.server.baseUrl()).port
        compose.onNodeWithText(summary).assertExists()
        click("Copy")
        // The copied report starts with the title, the summary and the phase in which the submit
        // failed.
        assertTrue(clip().startsWith("Submit failed\n\n$summary\n\nphase: uploading"))
    }

    // A crash from an earlier run is toasted at start; the log screen shows, clears and goes back.
    @Test fun debugLog() {
        // Waiting for the dashboard lets start-up work, including the previous-crash toast, finish
        // first.
        compose.waitForText("assigned buildings")
        assertEquals("Previous crash logged — open Debug log from dashboard", ShadowToast.getTextOfLatestToast())
        click("View debug log")
        compose.waitForText("=== WATCHTOWER DEBUG LOG ===")
        // The log must hold this run's start breadcrumb and the crash recorded before launch.
        assertTrue(text("WATCHTOWER").let { "app started" in it && "old crash" in it })
        click("Copy")
        // Copy puts the log text on the clipboard unchanged.
        assertEquals(text("WATCHTOWER"), clip())
        click("Clear")
        // After Clear only the header is left.
        assertTrue(text("WATCHTOWER").let { "=== WATCHTOWER DEBUG LOG ===" in it && "app started" !in it && "old crash" !in it })
        click("Back")
        compose.waitForText("View debug log")
    }

    // The app's uncaught handler records, logs and toasts the crash, then passes it on.
    @LazyApplication(LazyApplication.LazyLoad.ON)
    @Test fun crashCapture() {
        // The dashboard showing means start-up, including the app's handler setup, is done.
        compose.waitForText("assigned buildings")
        val boom = RuntimeException("boom")
        // Calls the current handler directly for a named thread, so the crash is handled without
        // the test really crashing.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker-7"), boom)
        // !! fails the test if no crash was recorded.
        val crash = CrashLog.readCrash(host.app)!!
        assertTrue(crash, "where=uncaught:worker-7" in crash && "message=boom" in crash)
        assertTrue(CrashLog.readTrace(host.app).contains("CRASH at uncaught:worker-7: RuntimeException: boom"))
        assertTrue(ShadowLog.getLogsForTag("WatchtowerCrash").any { it.msg == "FATAL worker-7" && it.throwable === boom })
        // The toast is posted to the main looper and shows only after it is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("CRASH: RuntimeException: boom", ShadowToast.getTextOfLatestToast())
        // The app's handler passed the same exception object on, once, to the recorder env
        // installed.
        assertEquals(listOf(boom), passedOn)
    }
}

/** The phone's gallery as MediaStore answers it: one image, the newest, with the bytes of poi_photos/gallery.jpg. */
class Gallery : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED)).apply { addRow(arrayOf(7L, 1L)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(context!!.filesDir.resolve("poi_photos/gallery.jpg"), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * Writes change nothing: no insert, delete or update has any effect.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
