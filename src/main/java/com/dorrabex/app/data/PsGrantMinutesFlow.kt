/*
 * Exposes the granted-minutes preference as a cold Int flow, emitting once for every upstream
 * Preferences snapshot.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Granted minutes; 0 when nothing is stored. */
class PsGrantMinutesFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Any other key's change re-emits the same value; nothing is deduplicated.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsRepository.PS_GRANT_MINUTES] ?: 0)
        }
    }
}
