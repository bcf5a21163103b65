/*
 * Reads the grant start from each upstream Preferences snapshot, giving a cold Long flow.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Grant start; 0 when nothing is stored. */
class PsGrantStartFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Each snapshot emits, even when this key is unchanged.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsRepository.PS_GRANT_START] ?: 0L)
        }
    }
}
