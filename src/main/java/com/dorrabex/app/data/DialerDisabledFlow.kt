/*
 * Maps each upstream preferences snapshot to the dialer-disabled flag through a
 * DialerDisabledCollector.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * @param upstream Upstream flow from [SettingsRepository]
 */
class DialerDisabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {

    /**
     * Each collect call wraps its own collector and subscribes upstream anew.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(
        DialerDisabledCollector(collector)
    )
}
