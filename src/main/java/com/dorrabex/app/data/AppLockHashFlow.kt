/*
 * Each collect call collects upstream through AppLockHashCollector, so every Preferences snapshot
 * yields exactly one hash string and upstream errors pass through unchanged.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects the lock hash out of Preferences. */
class AppLockHashFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AppLockHashCollector(collector))
    }
}
