/*
 * Writes the call screening flag into the given preferences, replacing any earlier value.
 */
package com.dorrabex.app.data

private class SetCallScreeningEnabledEdit(private val enabled: Boolean) {
    suspend operator fun invoke(prefs: androidx.datastore.preferences.core.MutablePreferences) {
        prefs[SettingsRepository.CALL_SCREENING] = enabled
    }
}
