/*
 * Turns each Preferences snapshot from the source into a Boolean by running it through
 * AutoLockLimitFlowCollector on every collect.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoLockLimitFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AutoLockLimitFlowCollector(collector))
    }
}
