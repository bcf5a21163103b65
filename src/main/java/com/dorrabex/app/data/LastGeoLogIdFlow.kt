/*
 * Exposes one Long setting as a flow, where each collect starts its own collection of the wrapped
 * preference flow through Collector.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastGeoLogIdFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(Collector(collector))
    }
    class Collector(private val downstream: FlowCollector<Long>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // Every snapshot emits once, even if this key is unchanged, and a missing key gives
            // 0L.
            downstream.emit(value[SettingsRepository.LAST_GEO_LOG_ID] ?: 0L)
        }
    }
}
