/*
 * Reads the family code out of each preferences snapshot and passes it downstream.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FamilyCodeCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {

    /**
     * Unset keys yield a blank value.
     */
    override suspend fun emit(value: Preferences) =
        downstream.emit(value[SettingsRepository.FAMILY_CODE] ?: "")
}
