/*
 * For each snapshot, emits the AUTO_LOCK_LIMIT value, or true when the key is absent, even if
 * unchanged.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class AutoLockLimitFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.AUTO_LOCK_LIMIT] ?: true)
    }
}
