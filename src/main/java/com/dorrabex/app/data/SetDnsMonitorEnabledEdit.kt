/*
 * Writes the flag to the DNS_MONITOR key in the given preferences, replacing any earlier value.
 */
package com.dorrabex.app.data

private class SetDnsMonitorEnabledEdit(private val enabled: Boolean) {
    suspend operator fun invoke(prefs: androidx.datastore.preferences.core.MutablePreferences) {
        prefs[SettingsRepository.DNS_MONITOR] = enabled
    }
}
