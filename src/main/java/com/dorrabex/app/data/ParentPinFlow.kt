package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Parent PIN; empty when none is stored. */
class ParentPinFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Until a PIN is stored, every emission is the empty default; unrelated preference changes
     * re-emit it.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsRepository.PARENT_PIN] ?: SettingsRepository.DEFAULT_PARENT_PIN)
        }
    }
}
