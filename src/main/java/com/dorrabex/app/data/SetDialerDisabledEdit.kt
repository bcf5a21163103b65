/*
 * Writes the dialer disabled flag into the given preferences, replacing any earlier value.
 */
package com.dorrabex.app.data

private class SetDialerDisabledEdit(private val disabled: Boolean) {
    suspend operator fun invoke(prefs: androidx.datastore.preferences.core.MutablePreferences) {
        prefs[SettingsRepository.DIALER_DISABLED] = disabled
    }
}
