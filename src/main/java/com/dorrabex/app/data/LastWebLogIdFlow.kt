package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the persisted last web-log id, or 0 when none is stored. */
class LastWebLogIdFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    /**
     * Cold flow: each collect starts a fresh upstream collection, and every Preferences snapshot
     * yields one emission, repeats included.
     */
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(LastWebLogIdCollector(collector))
    }
}
