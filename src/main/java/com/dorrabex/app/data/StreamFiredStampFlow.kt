/*
 * Projects the fired-stamp string out of each upstream Preferences snapshot, so collectors see one
 * emission per snapshot.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stamp stored under [SettingsRepository.STREAM_FIRED_STAMP];
 * emits "" when nothing is stored.
 */
class StreamFiredStampFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // orEmpty maps a missing key to a non-null value, matching Flow<String>.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsRepository.STREAM_FIRED_STAMP].orEmpty())
        }
    }
}
