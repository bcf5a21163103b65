/*
 * Yields one DataStore edit that sets MANAGED_DEVICE_ID and MANAGED_DEVICE_LABEL together, so both
 * land in a single edit.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

fun managedDeviceEdit(deviceId: String, label: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.MANAGED_DEVICE_ID] = deviceId
    prefs[SettingsRepository.MANAGED_DEVICE_LABEL] = label
}
