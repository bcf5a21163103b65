/*
 * Turns a Preferences flow into an Int flow of stream quotas.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class StreamQuotaFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // There is no deduplication, so an unchanged quota is emitted again on every source
        // snapshot.
        source.collect(StreamQuotaCollector(collector))
    }
}
