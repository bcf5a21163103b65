/*
 * Runs an endless loop that rereads the family code on each pass, asks WpApi for the current call
 * request and starts IncomingCallActivity with room, video and sender extras when a ring carries
 * an unseen revision. The last revision seen lives only inside run(), so a new run() starts fresh.
 */
package com.dorrabex.app

import android.content.Intent
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.ui.call.IncomingCallActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Polls the backend every 5s for a call request and launches IncomingCallActivity
 * when a new "ring" revision shows up.
 */
class CallRequestWatch(
    private val settings: SettingsRepository,
    private val app: DorraBexApp,
) {
    suspend fun run() {
        // -1 lets the first ring with any other revision through.
        var lastRev = -1L
        while (true) {
            try {
                val code = settings.familyCode.first()
                if (code.isNotBlank()) {
                    val r = WpApi.fetchCallRequest(code)
                    if (r.ok && r.action == "ring" && r.rev != lastRev && r.room.isNotBlank()) {
                        lastRev = r.rev
                        val intent = Intent(app, IncomingCallActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            putExtra("room", r.room)
                            putExtra("video", r.video)
                            putExtra("from", r.from)
                        }
                        app.startActivity(intent)
                    } else if (r.ok && r.action != "ring") {
                        // Recording non-ring revisions means a later ring reusing that revision is
                        // ignored.
                        lastRev = r.rev
                    }
                }
            } catch (_: Throwable) {}
            delay(5_000)
        }
    }
}
