/*
 * Collects Unit emissions that serve only as triggers: each one writes the effective blocked set,
 * then the dialer packages, into BlockedAppsCache.
 */
package com.dorrabex.app

import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.service.BlockedAppsCache
import com.dorrabex.app.service.ScheduleEnforcer
import kotlinx.coroutines.CoroutineScope

/**
 * Recomputes the effective blocked packages and dialer packages on each emission.
 */
class BlockStateCollector(
    private val app: DorraBexApp,
    private val scope: CoroutineScope,
    private val repository: AppRepository,
) : kotlinx.coroutines.flow.FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        BlockedAppsCache.setBlocked(ScheduleEnforcer.computeEffectiveBlocked(app))
        // Any failure from dialerPackages yields an empty set instead of propagating out of emit.
        BlockedAppsCache.setDialerPackages(
            runCatching { repository.dialerPackages() }.getOrDefault(emptySet()),
        )
    }
}
