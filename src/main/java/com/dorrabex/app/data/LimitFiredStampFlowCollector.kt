/*
 * For each snapshot, emits LIMIT_FIRED_STAMP, or an empty string when the key is absent, even if
 * unchanged.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LimitFiredStampFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.LIMIT_FIRED_STAMP] ?: "")
    }
}
