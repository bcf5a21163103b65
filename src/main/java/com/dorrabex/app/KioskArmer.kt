/*
 * Sets the kiosk-armed flag in the in-memory cache, persisting it first if it was not already
 * stored.
 */
package com.dorrabex.app

import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.service.BlockedAppsCache
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun kioskArmer(settings: SettingsRepository, app: DorraBexApp) {
    if (settings.kioskArmed.first()) {
        BlockedAppsCache.kioskArmed = true
    } else {
        // Polls every three seconds and never gives up.
        while (!app.isDefaultHome()) {
            delay(3000)
        }
        settings.setKioskArmed(true)
        BlockedAppsCache.kioskArmed = true
    }
}
