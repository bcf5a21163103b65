/*
 * Maps the preferences stream to the SOS call target via SosCallTargetCollector.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * @param upstream Upstream flow from [SettingsRepository]
 */
class SosCallTargetFlow(private val upstream: Flow<Preferences>) : Flow<String> {

    /**
     * Upstream errors and cancellation pass straight through to the caller.
     */
    override suspend fun collect(collector: FlowCollector<String>) = upstream.collect(
        SosCallTargetCollector(collector)
    )
}
