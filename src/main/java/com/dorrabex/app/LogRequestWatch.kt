/*
 * Polls every three minutes for a remote log request, and uploads the log tail when the server's
 * revision is newer than the stored one.
 */
package com.dorrabex.app

import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.service.FileLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun logRequestWatch(settings: SettingsRepository, app: DorraBexApp) {
    while (true) {
        // Any failure is swallowed, so the loop keeps polling.
        runCatching {
            val fc = settings.familyCode.first()
            if (fc.isNotBlank() && app.hasNetwork()) {
                val rev = WpApi.fetchLogRequestRev(fc)
                val last = settings.lastLogReqRev.first()
                if (rev > last) {
                    // Sends at most the last 262,144 characters of the log.
                    val tail = FileLogger.readTail(app, 256 * 1024)
                    // The revision is saved only after a successful upload, so a failed upload is
                    // retried next round.
                    if (WpApi.uploadLog(app, "remote", tail)) settings.setLastLogReqRev(rev)
                }
            }
        }
        delay(180_000)
    }
}
