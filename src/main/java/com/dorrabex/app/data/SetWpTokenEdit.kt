/*
 * Writes the token to WP_TOKEN inside a preferences edit, overwriting any earlier value.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setWpTokenEdit(token: String) {
    this[SettingsRepository.WP_TOKEN] = token
}
