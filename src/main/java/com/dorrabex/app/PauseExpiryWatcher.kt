/*
 * Mirrors the stored kiosk pause deadline into the cache every 15 seconds, and clears it in
 * storage and cache once it has passed.
 */
package com.dorrabex.app

import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.service.BlockedAppsCache
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun pauseExpiryWatcher(settings: SettingsRepository) {
    var pausedUntil = settings.kioskPausedUntil.first()
    while (true) {
        BlockedAppsCache.kioskPausedUntil = pausedUntil
        // Zero and Long.MAX_VALUE are never cleared; any other deadline is cleared once the clock
        // reaches it.
        if (pausedUntil != 0L && pausedUntil != Long.MAX_VALUE &&
            System.currentTimeMillis() >= pausedUntil) {
            settings.setKioskPausedUntil(0L)
            BlockedAppsCache.kioskPausedUntil = 0L
        }
        delay(15_000)
        pausedUntil = settings.kioskPausedUntil.first()
    }
}
