/*
 * Writes the given epoch milliseconds to WP_LAST_HEARTBEAT inside a preferences edit, unchanged.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setWpLastHeartbeatEdit(epochMillis: Long) {
    this[SettingsRepository.WP_LAST_HEARTBEAT] = epochMillis
}
