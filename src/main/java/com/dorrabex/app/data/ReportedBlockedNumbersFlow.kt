package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the set of reported blocked numbers, or an empty set. */
class ReportedBlockedNumbersFlow(private val upstream: Flow<Preferences>) : Flow<Set<String>> {
    /**
     * One emission per Preferences snapshot; equal sets are emitted again when other keys change.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(ReportedBlockedNumbersCollector(collector))
    }
}
