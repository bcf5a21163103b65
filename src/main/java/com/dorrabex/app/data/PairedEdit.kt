/*
 * Produces a DataStore edit marking PAIRED true and saving code as FAMILY_CODE.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

fun pairedEdit(code: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.PAIRED] = true
    prefs[SettingsRepository.FAMILY_CODE] = code
}
