/*
 * Reads one Long setting out of each preference snapshot, where collecting wraps the caller's
 * collector in Collector and collects the wrapped flow.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastLocReqRevFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(Collector(collector))
    }
    class Collector(private val downstream: FlowCollector<Long>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // Emits 0L when the key has never been written, so collectors always receive a value
            // per snapshot.
            downstream.emit(value[SettingsRepository.LAST_LOC_REQ_REV] ?: 0L)
        }
    }
}
