/*
 * Turns each Preferences snapshot from the source into an Int by running it through
 * DailyLimitFlowCollector on every collect.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DailyLimitFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(DailyLimitFlowCollector(collector))
    }
}
