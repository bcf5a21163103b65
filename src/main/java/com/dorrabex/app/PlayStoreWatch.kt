package com.dorrabex.app

import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.service.BlockedAppsCache
import com.dorrabex.app.service.ScheduleEnforcer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Polls the parent's Play Store grant. When a granted revision differs from the one already
 * stored, the grant is started for the given minutes and the blocked-apps cache is recomputed.
 */
suspend fun DorraBexApp.playStoreWatch(settings: SettingsRepository) {
    // Any failure in one round is caught by runCatching, so a network or storage error only skips
    // that poll and never ends the loop.
    while (true) {
        runCatching {
            val code = settings.familyCode.first()
            if (code.isNotBlank()) {
                val g = WpApi.fetchPlayStoreGrant(code, WpApi.deviceId(this))
                // A revision of zero or less is ignored.
                if (g.ok && g.rev > 0L) {
                    // Comparing with the stored revision starts each grant only once, even across
                    // restarts.
                    if (g.rev != settings.playStoreGrantRev.first()) {
                        settings.startPlayStoreGrant(g.rev, g.minutes)
                        BlockedAppsCache.setBlocked(ScheduleEnforcer.computeEffectiveBlocked(this))
                    }
                }
            }
        }
        delay(15_000)
    }
}
