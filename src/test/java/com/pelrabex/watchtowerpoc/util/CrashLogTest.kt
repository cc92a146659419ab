/*
 * Runs CrashLog against the Robolectric application context. A breadcrumb and a recorded exception
 * must both appear in fullReport, and clear must then remove the saved crash and its trace.
 */
package com.pelrabex.watchtowerpoc.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashLogTest {
    // A recorded crash and breadcrumbs show in the full report until cleared.
    @Test fun recordReportClear() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // Nothing may be recorded before the test starts, so everything the report shows comes
        // from the calls below.
        assertNull(CrashLog.readCrash(app))
        CrashLog.breadcrumb(app, "opened wizard")
        CrashLog.record(app, "wizard", IllegalStateException("boom"))
        val report = CrashLog.fullReport(app)
        // The exception appears as its simple class name plus message. The saved crash has its own
        // section headed by the file name, with where= and message= lines.
        for (part in listOf("opened wizard", "CRASH at wizard: IllegalStateException: boom", "--- last_crash.txt ---", "where=wizard", "message=boom")) {
            assertTrue(part, part in report)
        }
        CrashLog.clear(app)
        assertNull(CrashLog.readCrash(app))
        // After clear, the two readers differ: readCrash gives null, but readTrace gives an empty
        // string.
        assertEquals("", CrashLog.readTrace(app))
        assertFalse("last_crash" in CrashLog.fullReport(app))
    }
}
