/*
 * Emits the stored last server pin from each upstream Preferences snapshot, or an empty string
 * when none has been saved.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastServerPinFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { prefs -> collector.emit(prefs[SettingsRepository.LAST_SERVER_PIN] ?: "") }
    }
}
