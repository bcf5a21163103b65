/*
 * Forwards the stream quota from each Preferences snapshot to an Int collector.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class StreamQuotaCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing quota reads as 0, never null.
        collector.emit(value[SettingsRepository.STREAM_QUOTA] ?: 0)
    }
}
