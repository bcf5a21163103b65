/*
 * Polls this device's notification policy every 15 seconds and pushes it into the shared cache
 * whenever its revision changes.
 */
package com.dorrabex.app

import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.service.BlockedAppsCache
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun notifyPolicySync(settings: SettingsRepository, app: DorraBexApp) {
    // Starts at revision -1, so the first fetched policy is applied
    var lastRev = -1L
    while (true) {
        runCatching {
            val fc = settings.familyCode.first()
            if (fc.isNotBlank()) {
                val p = WpApi.fetchNotifyPolicy(fc, WpApi.deviceId(app))
                // The check is for inequality, so a lower revision from the server is also
                // applied.
                if (p.ok && p.rev != lastRev) {
                    BlockedAppsCache.setNotifyBlockAll(p.blockAll)
                    BlockedAppsCache.setNotifyAllowed(p.allowed.toSet())
                    // lastRev is held only in memory, so each restart reapplies the policy.
                    lastRev = p.rev
                }
            }
        }
        delay(15_000)
    }
}
