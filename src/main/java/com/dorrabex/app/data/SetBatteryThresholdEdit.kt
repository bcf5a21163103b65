/*
 * Saves the battery threshold clamped to 5..50, so 3 is stored as 5 and 80 is stored as 50.
 */
package com.dorrabex.app.data

private class SetBatteryThresholdEdit(private val value: Int) {
    suspend operator fun invoke(prefs: androidx.datastore.preferences.core.MutablePreferences) {
        prefs[SettingsRepository.BATTERY_THRESHOLD] = value.coerceIn(5, 50)
    }
}
