/*
 * Returns a DataStore edit storing number under PARENT_PHONE, replacing any earlier value.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

fun parentPhoneEdit(number: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.PARENT_PHONE] = number
}
