/*
 * Returns a DataStore edit transform that writes the given flag to LOCKDOWN_DISABLED.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

fun lockdownDisabledEdit(disabled: Boolean): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.LOCKDOWN_DISABLED] = disabled
}
