/*
 * Forwards the SOS call target from each preferences snapshot to a downstream String collector.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SosCallTargetCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {

    /**
     * An unset key yields "parent".
     */
    override suspend fun emit(value: Preferences) =
        downstream.emit(value[SettingsRepository.SOS_CALL_TARGET] ?: "parent")
}
