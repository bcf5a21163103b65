/*
 * For each snapshot, emits the ROLE value, or "none" when the key is absent, even if unchanged.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class RoleFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.ROLE] ?: "none")
    }
}
