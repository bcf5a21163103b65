package com.dorrabex.app.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class BatteryThresholdCollector<T>(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // With no stored value the threshold is 10; a stored 0 is emitted unchanged.
        val threshold = preferences[SettingsRepository.BATTERY_THRESHOLD] ?: 10
        collector.emit(threshold)
    }
}
