/*
 * Emits the reported-blocked-numbers set from each Preferences snapshot and falls back to an empty
 * set, so downstream never receives null.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ReportedBlockedNumbersCollector(private val downstream: FlowCollector<Set<String>>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.REPORTED_BLOCKED_NUMBERS] ?: emptySet())
    }
}
