/*
 * Every 15 minutes, checks for a family code, two hours since the stored upload time and a working
 * network, then uploads the FileLogger tail unless its fingerprint matches the last one sent. Hash
 * and time are saved only after a successful upload, so a failed upload is retried on the next
 * pass.
 */
package com.dorrabex.app

import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.service.FileLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Ships a periodic diagnostics bundle (tail of FileLogger) to the backend.
 */
class DiagnosticsUploader(
    private val settings: SettingsRepository,
    private val app: DorraBexApp,
) {
    private val intervalMs = 2 * 60 * 60 * 1000L   // every 2 hours
    private val tailChars = 128 * 1024

    suspend fun run() {
        while (true) {
            try {
                val code = settings.familyCode.first()
                val lastUpload = settings.lastLogUpload.first()
                val due = System.currentTimeMillis() - lastUpload >= intervalMs
                if (code.isNotBlank() && due && app.hasNetwork()) {
                    val tail = FileLogger.readTail(app, tailChars)
                    if (tail.isNotBlank()) {
                        // The fingerprint is the hex hashCode plus the length, so a 5000-char tail
                        // ends in ":5000".
                        val hash = (Integer.toHexString(tail.hashCode()) + ":" + tail.length)
                        if (hash == settings.lastLogHash.first()) {
                            settings.setLastLogUpload(System.currentTimeMillis())
                        } else if (WpApi.uploadLog(app, "periodic", tail)) {
                            settings.setLastLogHash(hash)
                            settings.setLastLogUpload(System.currentTimeMillis())
                        }
                    }
                }
            } catch (_: Throwable) {}
            // An upload can therefore land up to 15 minutes after the two-hour mark.
            delay(15 * 60 * 1000L) // re-check the 2h throttle every 15 minutes
        }
    }
}
