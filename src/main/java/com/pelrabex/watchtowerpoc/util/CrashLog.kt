/*
 * Keeps a debug trail that survives restarts by writing to logcat and to files under the app's
 * internal files directory. When the app-specific external directory is available, the same files
 * are mirrored there. breadcrumb appends timestamped lines to trace.log. record adds a breadcrumb
 * and then overwrites last_crash.txt with a full report. The read methods use only the internal
 * copies, and fullReport also pulls the newest submit phase files. clear deletes both files in
 * both places.
 */
package com.pelrabex.watchtowerpoc.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persists crash + breadcrumb logs so they can be read without `adb logcat`.
 *
 * - trace.log: breadcrumbs + crashes
 * - last_crash.txt: most recent exception with stack trace
 */
object CrashLog {

    const val TAG = "WatchtowerCrash"
    private const val DIR = "watchtower_debug"
    private const val TRACE_FILE = "trace.log"
    private const val CRASH_FILE = "last_crash.txt"

    /**
     * Logs to logcat first, then appends to the internal trace.log and the external one if
     * present. Each append swallows its own I/O errors, so a broken disk doesn't throw from here.
     */
    fun breadcrumb(context: Context, message: String) {
        val line = "${timestamp()} $message\n"
        Log.i(TAG, message)
        appendLine(logFile(context, TRACE_FILE), line)
        externalDir(context)?.let { appendLine(File(it, TRACE_FILE), line) }
    }

    fun record(context: Context, where: String, error: Throwable) {
        breadcrumb(context, "CRASH at $where: ${error.javaClass.simpleName}: ${error.message}")
        // Building and writing the report runs inside runCatching so recording a crash cannot
        // itself throw. If the internal write fails, the external copy is skipped.
        runCatching {
            val trace = StringWriter().also { w ->
                error.printStackTrace(PrintWriter(w))
            }
            val report = buildString {
                appendLine("time=${timestamp()}")
                appendLine("where=$where")
                appendLine("type=${error.javaClass.name}")
                appendLine("message=${error.message ?: ""}")
                appendLine("trace:")
                append(trace.toString())
            }
            writeBoth(context, CRASH_FILE, report)
        }
    }

    fun readTrace(context: Context): String = readFile(logFile(context, TRACE_FILE))

    fun readCrash(context: Context): String? {
        // A missing, unreadable or whitespace-only file gives null, which makes fullReport leave
        // out the crash section.
        return readFile(logFile(context, CRASH_FILE)).ifBlank { null }
    }

    fun fullReport(context: Context): String = buildString {
        val app = context.applicationContext
        appendLine("=== WATCHTOWER DEBUG LOG ===")
        appendLine()
        appendLine("Internal (adb root/pull):")
        appendLine(internalDir(app).absolutePath)
        externalDir(app)?.let { ext ->
            appendLine()
            appendLine("External (Files app / adb):")
            appendLine(ext.absolutePath)
        }
        appendLine()
        appendLine("--- trace.log (last 80 lines) ---")
        // Only the last 80 internal trace lines are included, so the report stays bounded as
        // trace.log grows.
        append(readTail(logFile(app, TRACE_FILE), maxLines = 80))
        val crash = readCrash(app)
        if (crash != null) {
            appendLine()
            appendLine("--- last_crash.txt ---")
            append(crash)
        }
        appendLine()
        appendLine("--- recent submit phases ---")
        append(recentSubmitPhases(app))
        appendLine()
        appendLine("Logcat: adb logcat -d -s WatchtowerCrash WatchtowerPOI PoiSubmitRunner AndroidRuntime")
    }

    fun logPaths(context: Context): String = buildString {
        append(internalDir(context.applicationContext).absolutePath)
        externalDir(context.applicationContext)?.let { append("\n").append(it.absolutePath) }
    }

    fun clear(context: Context) {
        val app = context.applicationContext
        logFile(app, TRACE_FILE).delete()
        logFile(app, CRASH_FILE).delete()
        externalDir(app)?.let { ext ->
            File(ext, TRACE_FILE).delete()
            File(ext, CRASH_FILE).delete()
        }
    }

    /**
     * Takes phase_* files from filesDir/poi_submit, newest modified first, keeps up to five, and
     * prints each as "name: trimmed content". A missing directory, a null listing or no matches
     * all give a placeholder.
     */
    private fun recentSubmitPhases(context: Context): String {
        val dir = File(context.filesDir, "poi_submit")
        if (!dir.exists()) return "(no submit attempts)\n"
        return dir.listFiles()
            ?.filter { it.name.startsWith("phase_") }
            ?.sortedByDescending { it.lastModified() }
            ?.take(5)
            ?.joinToString("\n") { "${it.name}: ${it.readText().trim()}" }
            ?.ifBlank { "(no phases)\n" }
            ?: "(no phases)\n"
    }

    /**
     * A new formatter is created on each call, so no SimpleDateFormat instance is shared between
     * threads. The device's default time zone is used.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())

    private fun internalDir(context: Context): File =
        File(context.filesDir, DIR).apply { mkdirs() }

    private fun logFile(context: Context, name: String): File =
        File(internalDir(context), name)

    /**
     * Null when external storage is unavailable; callers then skip the mirror copy.
     */
    private fun externalDir(context: Context): File? =
        context.getExternalFilesDir(DIR)?.apply { mkdirs() }

    private fun writeBoth(context: Context, name: String, content: String) {
        logFile(context, name).writeText(content)
        externalDir(context)?.let { File(it, name).writeText(content) }
    }

    /**
     * Opens the file in append mode and syncs the descriptor after flushing, so the line is on
     * disk even if the process dies right after.
     */
    private fun appendLine(file: File, line: String) {
        try {
            file.parentFile?.mkdirs()
            FileOutputStream(file, true).use { fos ->
                fos.write(line.toByteArray(Charsets.UTF_8))
                fos.flush()
                fos.fd.sync()
            }
        } catch (_: Throwable) {
            // filesystem unavailable — logcat breadcrumb already emitted
        }
    }

    private fun readFile(file: File): String {
        if (!file.exists()) return ""
        return runCatching { file.readText() }.getOrDefault("")
    }

    /**
     * readLines loads the whole file before the tail is kept. A blank existing file yields
     * "(empty)" without the trailing newline that the missing-file case has.
     */
    private fun readTail(file: File, maxLines: Int): String {
        if (!file.exists()) return "(empty)\n"
        val lines = file.readLines().takeLast(maxLines)
        return lines.joinToString("\n").ifBlank { "(empty)" }
    }
}
