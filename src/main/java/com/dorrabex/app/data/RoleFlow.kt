/*
 * Turns each Preferences snapshot from the source into a String by running it through
 * RoleFlowCollector on every collect.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoleFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(RoleFlowCollector(collector))
    }
}
