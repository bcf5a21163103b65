package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Any mode other than "voice" or "video" is stored as "none". */
fun sosCallModeEdit(mode: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.SOS_CALL_MODE] = if (mode == "voice" || mode == "video") mode else "none"
}
