/*
 * Returns a DataStore edit that stores pin under PARENT_PIN as given.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

fun parentPinEdit(pin: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.PARENT_PIN] = pin
}
