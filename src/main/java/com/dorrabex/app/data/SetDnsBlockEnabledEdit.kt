/*
 * Writes the flag to the DNS_BLOCK key in the given preferences, replacing any earlier value.
 */
package com.dorrabex.app.data

private class SetDnsBlockEnabledEdit(private val enabled: Boolean) {
    suspend operator fun invoke(prefs: androidx.datastore.preferences.core.MutablePreferences) {
        prefs[SettingsRepository.DNS_BLOCK] = enabled
    }
}
