package com.dorrabex.app.data

private class AddReportedBlockedNumberEdit(private val tail: String) {
    suspend operator fun invoke(prefs: androidx.datastore.preferences.core.MutablePreferences) {
        // A missing set counts as empty, so the first call stores a set holding tail alone.
        val cur = prefs[SettingsRepository.REPORTED_BLOCKED_NUMBERS].orEmpty()
        prefs[SettingsRepository.REPORTED_BLOCKED_NUMBERS] = cur + tail
    }
}
