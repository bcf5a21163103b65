/*
 * Maps each emitted Preferences snapshot to the battery threshold and passes it to a downstream
 * Int collector.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class BatteryThresholdCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Every snapshot causes exactly one downstream emission, even when the key is unset.
        collector.emit(value[SettingsRepository.BATTERY_THRESHOLD] ?: SettingsRepository.DEFAULT_BATTERY_THRESHOLD)
    }
}
