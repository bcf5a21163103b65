/*
 * Produces a DataStore edit writing the role string unchanged to ROLE.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

fun roleEdit(role: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.ROLE] = role
}
