/*
 * Collecting this flow collects upstream through KioskPausedUntilCollector, so each Preferences
 * emission yields one Long, and cancellation or errors propagate unchanged.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the stored kiosk-paused-until time, or 0. */
class KioskPausedUntilFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(KioskPausedUntilCollector(collector))
    }
}
