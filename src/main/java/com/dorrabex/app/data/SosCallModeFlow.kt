/*
 * Exposes the SOS call mode as a String flow derived from a Preferences flow.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class SosCallModeFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each source snapshot yields exactly one mode value, including repeats of an unchanged
        // mode.
        source.collect(SosCallModeCollector(collector))
    }
}
