/*
 * Maps each Preferences snapshot to the stored last web-log id for downstream, and uses 0L when no
 * id is saved.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LastWebLogIdCollector(private val downstream: FlowCollector<Long>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.LAST_WEB_LOG_ID] ?: 0L)
    }
}
