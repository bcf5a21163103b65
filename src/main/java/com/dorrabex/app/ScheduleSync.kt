package com.dorrabex.app

import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.data.local.ScheduleEntity
import com.dorrabex.app.service.BlockedAppsCache
import com.dorrabex.app.service.ScheduleEnforcer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Pulls the parent's time-based blocking rules into the local schedules. The schedules are
 * replaced whenever the snapshot `rev` changes, then the enforcer's blocked set is recomputed.
 */
suspend fun DorraBexApp.scheduleSync(settings: SettingsRepository) {
    // Held only in memory, so the first successful fetch after start always rewrites the
    // schedules.
    var lastRev = -1L
    while (true) {
        runCatching {
            val code = settings.familyCode.first()
            if (code.isNotBlank()) {
                val p = WpApi.fetchSchedules(code, WpApi.deviceId(this))
                // An unchanged revision skips the write and the recompute.
                if (p.ok && p.rev != lastRev) {
                    AppRepository(this).replaceSchedules(
                        p.items.map {
                            ScheduleEntity(
                                name = it.name,
                                startMinutes = it.startMinutes,
                                endMinutes = it.endMinutes,
                                days = it.days,
                                enabled = it.enabled,
                            )
                        }
                    )
                    // Set only after the replace succeeds, so a failed replace is retried on the
                    // next round.
                    lastRev = p.rev
                    // Recompute the blocked set with the new schedules.
                    BlockedAppsCache.setBlocked(ScheduleEnforcer.computeEffectiveBlocked(this))
                }
            }
        }
        // Polls every 30 seconds whether or not the previous round failed.
        delay(30_000)
    }
}
