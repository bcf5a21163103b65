/*
 * Returns a DataStore edit recording agreed, true or false, under SCREEN_MONITOR_CONSENT.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

fun screenMonitorConsentEdit(agreed: Boolean): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.SCREEN_MONITOR_CONSENT] = agreed
}
