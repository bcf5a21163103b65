/*
 * Saves the daily limit clamped to 0..1440, so -10 becomes 0 and 2000 becomes 1440.
 */
package com.dorrabex.app.data

private class SetDailyLimitMinutesEdit(private val minutes: Int) {
    suspend operator fun invoke(prefs: androidx.datastore.preferences.core.MutablePreferences) {
        prefs[SettingsRepository.DAILY_LIMIT] = minutes.coerceIn(0, 1440)
    }
}
