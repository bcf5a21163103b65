/*
 * Marks the device as unpaired and blanks the stored family code in one preferences edit.
 */
package com.dorrabex.app.data

private class ClearPairingEdit {
    suspend operator fun invoke(prefs: androidx.datastore.preferences.core.MutablePreferences) {
        prefs[SettingsRepository.PAIRED] = false
        prefs[SettingsRepository.FAMILY_CODE] = ""
    }
}
