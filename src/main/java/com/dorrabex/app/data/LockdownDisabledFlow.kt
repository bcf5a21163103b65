/*
 * Maps the preferences stream to the lockdown-disabled flag via LockdownDisabledCollector.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * @param upstream Upstream flow from [SettingsRepository]
 */
class LockdownDisabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {

    /**
     * Every collect call wraps its collector afresh and starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(
        LockdownDisabledCollector(collector)
    )
}
