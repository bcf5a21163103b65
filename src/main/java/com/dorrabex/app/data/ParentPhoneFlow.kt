/*
 * Exposes the stored parent phone as a String flow through ParentPhoneCollector.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * @param upstream Upstream flow from [SettingsRepository]
 */
class ParentPhoneFlow(private val upstream: Flow<Preferences>) : Flow<String> {

    /**
     * Cold: nothing is read until a collector calls collect.
     */
    override suspend fun collect(collector: FlowCollector<String>) = upstream.collect(
        ParentPhoneCollector(collector)
    )
}
