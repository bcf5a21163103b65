/*
 * Exposes the stored family code as a String flow by mapping preferences through
 * FamilyCodeCollector.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * @param upstream Upstream flow from [SettingsRepository]
 */
class FamilyCodeFlow(private val upstream: Flow<Preferences>) : Flow<String> {

    /**
     * Emits per upstream snapshot, even when the code is unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String>) = upstream.collect(
        FamilyCodeCollector(collector)
    )
}
