package com.dorrabex.app.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class StreamQuotaCollector<T>(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // A missing quota reads as 0, so nothing is allowed until one is stored.
        val quota = preferences[SettingsRepository.STREAM_QUOTA] ?: 0
        collector.emit(quota)
    }
}
