/*
 * Loops forever. Every four hours it enrolls with the stored family code if no token exists, sends
 * a heartbeat carrying the battery level, and applies the returned PIN and command. The token,
 * last heartbeat time and last server PIN are kept in settings between passes.
 */
package com.dorrabex.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Periodic Subscription API heartbeat (every 4h) — enroll if needed, heartbeat, apply remote PIN/command.
 */
class SubscriptionSyncCoroutine(
    private val role: String,
    private val app: DorraBexApp,
    private val settings: com.dorrabex.app.data.SettingsRepository,
) {

    suspend fun run() {
        // Falls back to "1.0" both when versionName is null and when the package lookup throws.
        val version = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "1.0"
        }.getOrDefault("1.0")
        // Any role other than "parent", including a blank or misspelled value, is reported as
        // "child".
        val deviceRole = if (role == "parent") "parent" else "child"

        while (true) {
            // A failure anywhere in a pass is swallowed, so the loop still waits and retries four
            // hours later.
            runCatching {
                val familyCode = settings.familyCode.first()
                if (familyCode.isNotBlank()) {
                    var token = settings.wpToken.first()
                    if (token.isBlank()) {
                        val issued = com.dorrabex.app.data.WpApi.enroll(
                            app, familyCode, deviceRole, version,
                        )
                        if (issued != null) {
                            settings.setWpToken(issued)
                            token = issued
                        }
                    }
                    if (token.isNotBlank()) {
                        val battery = app.readBatteryPercent()
                        val hb = com.dorrabex.app.data.WpApi.heartbeat(app, token, battery)
                        if (hb.ok) {
                            settings.setWpLastHeartbeat(System.currentTimeMillis())
                            val pin = hb.pin
                            // A PIN of 4 to 6 characters is applied only when it differs from the
                            // last server PIN, so repeated identical replies do not overwrite a
                            // parent PIN changed locally.
                            if (pin.length in 4..6) {
                                val last = settings.lastServerPin.first()
                                if (pin != last) {
                                    settings.setParentPin(pin)
                                    settings.setLastServerPin(pin)
                                }
                            }
                            if (hb.command == "remove") {
                                app.handleRemoteRemove()
                            }
                        }
                    }
                }
            }
            delay(4 * 60 * 60 * 1000L)
        }
    }
}
