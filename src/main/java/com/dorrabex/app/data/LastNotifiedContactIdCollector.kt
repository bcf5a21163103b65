/*
 * Extracts the last notified contact id from each preferences snapshot for a downstream Int
 * collector.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastNotifiedContactIdCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {

    /**
     * Unset keys give 0.
     */
    override suspend fun emit(value: Preferences) =
        downstream.emit(value[SettingsRepository.LAST_NOTIFIED_CONTACT_ID] ?: 0)
}
