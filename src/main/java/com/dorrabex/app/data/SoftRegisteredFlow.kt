/*
 * Turns a Preferences flow into a Boolean flow of the soft-registered flag.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class SoftRegisteredFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Values and errors pass through in source order, since the wrapper adds no buffering or
        // threading.
        return source.collect(SoftRegisteredCollector<Preferences>(collector))
    }
}
