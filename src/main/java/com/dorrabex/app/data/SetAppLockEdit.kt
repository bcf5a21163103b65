/*
 * Saves or clears the app lock hash and email, and each blank value removes its key instead of
 * storing it.
 */
package com.dorrabex.app.data

private class SetAppLockEdit(private val hash: String, private val email: String) {
    suspend operator fun invoke(prefs: androidx.datastore.preferences.core.MutablePreferences) {
        if (hash.isBlank()) prefs.remove(SettingsRepository.APP_LOCK_HASH) else prefs[SettingsRepository.APP_LOCK_HASH] = hash
        if (email.isBlank()) prefs.remove(SettingsRepository.APP_LOCK_EMAIL) else prefs[SettingsRepository.APP_LOCK_EMAIL] = email
    }
}
