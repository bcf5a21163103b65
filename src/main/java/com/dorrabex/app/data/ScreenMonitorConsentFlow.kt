/*
 * Exposes one Boolean setting as a flow, and each collect starts a separate collection of the
 * wrapped preference flow through Collector.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScreenMonitorConsentFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(Collector(collector))
    }
    class Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // Until the key is stored this emits false, so an unset value and an explicit false
            // look the same downstream.
            downstream.emit(value[SettingsRepository.SCREEN_MONITOR_CONSENT] ?: false)
        }
    }
}
