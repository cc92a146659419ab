/*
 * Runs at process start to put a crash handler in front of whatever default handler was set
 * before, then writes a start-up breadcrumb.
 */
package com.pelrabex.watchtowerpoc

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.pelrabex.watchtowerpoc.util.CrashLog

/** Process-level crash capture — records the crash, logs it and shows a toast before passing it on. */
class WatchtowerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Installed before the breadcrumb so that an exception thrown while writing it on the main
        // thread also reaches this handler.
        installCrashHandler()
        CrashLog.breadcrumb(this, "app started")
    }

    private fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            CrashLog.record(this, "uncaught:${thread.name}", error)
            Log.e(CrashLog.TAG, "FATAL ${thread.name}", error)
            // Posted to the main looper because the crashing thread may have no looper to show a
            // toast from.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    this@WatchtowerApplication,
                    "CRASH: ${error.javaClass.simpleName}: ${error.message}",
                    Toast.LENGTH_LONG,
                ).show()
            }
            // Passes the error on to the earlier handler, if there was one, so its usual handling
            // still runs; when none was set, nothing more happens here.
            previous?.uncaughtException(thread, error)
        }
    }
}
