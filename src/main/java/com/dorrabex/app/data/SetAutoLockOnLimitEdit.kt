/*
 * Writes the enabled flag to the AUTO_LOCK_LIMIT key, replacing any earlier value.
 */
package com.dorrabex.app.data

private class SetAutoLockOnLimitEdit(private val enabled: Boolean) {
    suspend operator fun invoke(prefs: androidx.datastore.preferences.core.MutablePreferences) {
        prefs[SettingsRepository.AUTO_LOCK_LIMIT] = enabled
    }
}
