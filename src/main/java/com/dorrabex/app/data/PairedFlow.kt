/*
 * Turns a preference snapshot stream into a Boolean flow, with Collector reading one key from each
 * snapshot for every collect call.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PairedFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(Collector(collector))
    }
    class Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // A missing key reads as false; each upstream snapshot yields one emission, even when
            // the flag is unchanged.
            downstream.emit(value[SettingsRepository.PAIRED] ?: false)
        }
    }
}
