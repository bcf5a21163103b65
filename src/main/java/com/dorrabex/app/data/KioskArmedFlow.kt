/*
 * Each collect call collects upstream again and maps every Preferences value through
 * KioskArmedCollector, so emissions match upstream one to one without deduplication.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the kiosk-armed flag, false when unset. */
class KioskArmedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(KioskArmedCollector(collector))
    }
}
