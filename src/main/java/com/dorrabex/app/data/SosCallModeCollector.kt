package com.dorrabex.app.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class SosCallModeCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // A missing key reads as "none", so a fresh install emits "none" rather than failing.
        val mode = preferences[SettingsRepository.SOS_CALL_MODE] ?: "none"
        collector.emit(mode)
    }
}
