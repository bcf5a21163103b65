package com.dorrabex.app.service

import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.File

/**
 * Lightweight persistent logger.
 *
 * Captures this app's own logcat to rotating files in app-internal storage
 * (filesDir/logs).
 *
 * Best-effort: if the logcat capture can't start, the app keeps running
 * normally; the files will simply be empty/absent.
 */
object FileLogger {

    private const val BASE_NAME = "app.log"
    private const val FILE_COUNT = 5
    /**
     * logcat's -r takes kilobytes, so each file rotates at about 10 MB and at most FILE_COUNT
     * rotated files are kept beside the current one.
     */
    private const val ROTATE_KB = 10 * 1024

    @Volatile private var started = false

    fun logDir(context: Context): File =
        File(context.filesDir, "logs").apply { if (!exists()) mkdirs() }

    /** Start the logcat -> file capture (idempotent). */
    @Synchronized
    fun start(context: Context) {
        if (started) return
        // The flag is set before the thread starts, so a failed logcat launch is not retried on a
        // later call.
        started = true

        val dir = logDir(context)
        val out = File(dir, BASE_NAME).absolutePath
        val pid = Process.myPid()

        // Capture only our own process's log lines, persisted to rotated files.
        Thread {
            runCatching {
                val cmd = listOf(
                    "logcat", "--pid=$pid", "-v", "threadtime",
                    "-f", out, "-r", ROTATE_KB.toString(), "-n", FILE_COUNT.toString()
                )
                val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
                // Blocks while logcat keeps running.
                p.waitFor()
            }
        }.apply {
            // A daemon thread keeps the blocking waitFor from holding the process open.
            isDaemon = true
            name = "fs-logcat"
            start()
        }

        i("FileLogger", "logging started on ${Build.MANUFACTURER} ${Build.MODEL} (SDK ${Build.VERSION.SDK_INT})")
    }

    fun i(tag: String, msg: String) {
        Log.i("FS/$tag", msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e("FS/$tag", msg, tr)
    }

    /** Files in chronological order (oldest first). */
    private fun orderedFiles(context: Context): List<File> {
        val dir = logDir(context)
        // For FILE_COUNT 5 this yields app.log.5 down to app.log.1 and then app.log, assuming
        // higher suffixes are older.
        val rotated = (FILE_COUNT downTo 1).map { File(dir, "$BASE_NAME.$it") }
        val current = File(dir, BASE_NAME)
        return (rotated + current).filter { it.exists() }
    }

    /** The full log as one string (oldest -> newest). */
    fun readAll(context: Context): String {
        val sb = StringBuilder()
        for (f in orderedFiles(context)) {
            runCatching { sb.append(f.readText()) }
        }
        // Whitespace-only file contents also trigger the live-buffer read.
        if (sb.isBlank()) {
            // Fallback: drain the live logcat buffer if nothing has been persisted yet.
            runCatching {
                val pid = Process.myPid()
                val p = ProcessBuilder(listOf("logcat", "-d", "--pid=$pid", "-v", "threadtime"))
                    .redirectErrorStream(true).start()
                sb.append(p.inputStream.bufferedReader().readText())
                p.waitFor()
            }
        }
        return sb.toString()
    }

    /** Last [maxChars] characters of the combined log. */
    fun readTail(context: Context, maxChars: Int = 256 * 1024): String {
        val full = readAll(context)
        // The limit counts chars, not encoded bytes; a 300,000-char log returns its last 262,144
        // chars.
        return if (full.length > maxChars) full.substring(full.length - maxChars) else full
    }

    fun totalBytes(context: Context): Long =
        logDir(context).listFiles()?.sumOf { it.length() } ?: 0L
}
