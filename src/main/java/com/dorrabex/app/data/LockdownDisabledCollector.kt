/*
 * Extracts the lockdown-disabled flag from each preferences snapshot and forwards it downstream.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LockdownDisabledCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {

    /**
     * An unset key reads as false.
     */
    override suspend fun emit(value: Preferences) =
        downstream.emit(value[SettingsRepository.LOCKDOWN_DISABLED] ?: false)
}
