/*
 * Stores STREAM_QUOTA clamped to 0..1440, so 2000 becomes 1440 and -5 becomes 0.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setStreamingQuotaMinutesEdit(minutes: Int) {
    this[SettingsRepository.STREAM_QUOTA] = minutes.coerceIn(0, 1440)
}
