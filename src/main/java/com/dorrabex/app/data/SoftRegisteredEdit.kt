/*
 * Produces a DataStore edit that writes done to SOFT_REGISTERED.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

fun softRegisteredEdit(done: Boolean): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.SOFT_REGISTERED] = done
}
