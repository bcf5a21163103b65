/*
 * Turns a Preferences flow into a String flow of install IDs, with one value per source snapshot.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class InstallIdFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call gets its own wrapping collector, so separate collections share no
        // state.
        return source.collect(InstallIdCollector<Preferences>(collector))
    }
}
