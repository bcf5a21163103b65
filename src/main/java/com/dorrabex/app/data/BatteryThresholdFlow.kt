/*
 * Exposes a Preferences flow as an Int flow of battery thresholds by wrapping each downstream
 * collector.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class BatteryThresholdFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // The flow is cold, so nothing is read until collect runs.
        source.collect(BatteryThresholdCollector(collector))
    }
}
