/*
 * Forwards the parent phone from each preferences snapshot downstream.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ParentPhoneCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {

    /**
     * An unset key yields a blank string.
     */
    override suspend fun emit(value: Preferences) =
        downstream.emit(value[SettingsRepository.PARENT_PHONE] ?: "")
}
