/*
 * Maps each Preferences snapshot from the upstream flow to the stored child name, and emits an
 * empty string when the key is absent.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChildNameFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { prefs -> collector.emit(prefs[SettingsRepository.CHILD_NAME] ?: "") }
    }
}
