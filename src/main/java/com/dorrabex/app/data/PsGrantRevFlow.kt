/*
 * Maps each upstream Preferences snapshot to the stored grant revision as a Long.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Grant revision; 0 when nothing is stored. */
class PsGrantRevFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Emits within upstream collection, in the caller's coroutine; repeats are not filtered.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsRepository.PS_GRANT_REV] ?: 0L)
        }
    }
}
