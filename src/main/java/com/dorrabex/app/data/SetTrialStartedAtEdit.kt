/*
 * Writes the given epoch milliseconds to TRIAL_STARTED_AT inside a preferences edit, unchanged.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setTrialStartedAtEdit(epochMillis: Long) {
    this[SettingsRepository.TRIAL_STARTED_AT] = epochMillis
}
