/*
 * Presents one String setting as a flow, in which every collect subscribes to the wrapped
 * preference flow and Collector maps each snapshot to that key.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ManagedDeviceIdFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(Collector(collector))
    }
    class Collector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // An absent key becomes the empty string rather than null; repeated snapshots emit the
            // same string again.
            downstream.emit(value[SettingsRepository.MANAGED_DEVICE_ID] ?: "")
        }
    }
}
