/*
 * Turns a Preferences flow into a Long flow of trial start values.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class TrialStartedAtFlow(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Cancelling the downstream collection also cancels the source collection, because both
        // run in the same coroutine.
        return source.collect(TrialStartedAtCollector<Preferences>(collector))
    }
}
