/*
 * Writes a Play Store grant into mutable preferences: the given revision and minute count, plus a
 * start time in epoch milliseconds.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PlayStoreGrantEdit(
    private val rev: Long,
    private val minutes: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.PS_GRANT_REV] = rev
        // The start time is read when invoke runs, not when the object is built.
        prefs[SettingsRepository.PS_GRANT_START] = System.currentTimeMillis()
        prefs[SettingsRepository.PS_GRANT_MINUTES] = minutes
    }
}
