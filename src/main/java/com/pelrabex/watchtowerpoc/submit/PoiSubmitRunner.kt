/*
 * Runs submits one at a time on a single background daemon thread. start claims the running flag,
 * stores the request and queues the work. The worker records each phase and then the outcome in
 * PoiSubmitStore, with breadcrumbs in CrashLog, and posts onComplete to the main thread. The flag
 * is released in finally, so any outcome, even a thrown error, frees the slot.
 */
package com.pelrabex.watchtowerpoc.submit

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.pelrabex.watchtowerpoc.util.CrashLog

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object PoiSubmitRunner {

    // Only one submit may run at a time.
    private val running = AtomicBoolean(false)
    /**
     * Set by start and read by the thread's uncaught handler. While it is still null, nothing is
     * recorded.
     */
    private var appContext: Context? = null

    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "poi-submit").apply {
            // Daemon, so a pending submit does not keep the JVM alive.
            isDaemon = true
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, t ->
                appContext?.let { CrashLog.record(it, "submit-thread-uncaught", t) }
            }
        }
    }

    fun start(
        context: Context,
        request: PoiSubmitRequest,
        onComplete: (submitId: String, outcome: PoiSubmitOutcome) -> Unit
    ): String {
        // A second call while one is active throws at once rather than queueing. The flag stays
        // set until the worker's finally runs.
        if (!running.compareAndSet(false, true)) {
            throw IllegalStateException("A submit is already running")
        }
        appContext = context.applicationContext
        val submitId = PoiSubmitStore.newId()
        // The request is persisted before work starts so it exists under submitId even if the
        // process dies mid-submit.
        // A request that can't be saved (a full disk, say) releases the slot again before failing.
        try {
            PoiSubmitStore.writeRequest(context.applicationContext, submitId, request)
        } catch (t: Throwable) {
            running.set(false)
            throw t
        }
        CrashLog.breadcrumb(
            context,
            "submit $submitId queued photo=${request.photoPath ?: "none"}"
        )
        executor.execute {
            val app = context.applicationContext
            // Callbacks go through the main looper, so onComplete always runs on the UI thread.
            val main = Handler(Looper.getMainLooper())
            try {
                CrashLog.breadcrumb(app, "submit $submitId worker started")
                val outcome = PoiSubmitWorker.execute(app, submitId) { phase ->
                    PoiSubmitStore.writePhase(app, submitId, phase)
                    CrashLog.breadcrumb(app, "submit $submitId phase=$phase")
                }
                PoiSubmitStore.writeOutcome(app, submitId, outcome)
                val tag = when (outcome) {
                    is PoiSubmitOutcome.Success -> "SUCCESS"
                    is PoiSubmitOutcome.Failure -> "FAIL: ${outcome.summary}"
                }
                CrashLog.breadcrumb(app, "submit $submitId $tag")
                // This is posted only after writeOutcome, so a callback can read the stored
                // outcome.
                main.post { onComplete(submitId, outcome) }
            } catch (t: Throwable) {
                // This also catches failures from the store writes above. If writeOutcome at
                // success throws, a "runner" failure replaces it. If the write below throws,
                // onComplete is never called, but finally still frees the slot.
                CrashLog.record(app, "submit-runner:$submitId", t)
                val fail = PoiSubmitOutcome.Failure(
                    t.message ?: t.javaClass.simpleName,
                    t.stackTraceToString().take(2000),
                    "runner"
                )
                PoiSubmitStore.writeOutcome(app, submitId, fail)
                main.post { onComplete(submitId, fail) }
            } finally {
                running.set(false)
            }
        }
        return submitId
    }
}
