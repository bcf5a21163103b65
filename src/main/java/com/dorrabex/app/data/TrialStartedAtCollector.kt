/*
 * Extracts the trial start value from each Preferences snapshot and forwards it as a Long.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class TrialStartedAtCollector<T>(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // Without a stored value this yields 0L, so an unset trial reads as zero rather than null.
        val startedAt = preferences[SettingsRepository.TRIAL_STARTED_AT] ?: 0L
        collector.emit(startedAt)
    }
}
