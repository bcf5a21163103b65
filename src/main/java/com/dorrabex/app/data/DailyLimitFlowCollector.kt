/*
 * For each snapshot, emits the DAILY_LIMIT value, or 0 when the key is absent, even if unchanged.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class DailyLimitFlowCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.DAILY_LIMIT] ?: 0)
    }
}
