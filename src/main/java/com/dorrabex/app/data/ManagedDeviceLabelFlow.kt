/*
 * Presents one String setting as a flow, where collecting wraps the downstream collector in
 * Collector and forwards one value per preference snapshot.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ManagedDeviceLabelFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(Collector(collector))
    }
    class Collector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // If the key is missing the empty string is emitted, so downstream never sees null and
            // cannot tell unset from empty.
            downstream.emit(value[SettingsRepository.MANAGED_DEVICE_LABEL] ?: "")
        }
    }
}
