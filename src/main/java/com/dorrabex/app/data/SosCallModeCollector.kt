/*
 * Maps each Preferences snapshot to the SOS call mode string for a downstream collector.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class SosCallModeCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset mode reads as "none" rather than null.
        collector.emit(value[SettingsRepository.SOS_CALL_MODE] ?: "none")
    }
}
