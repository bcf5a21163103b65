package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

/** Any target other than "emergency" is stored as "parent". */
fun sosCallTargetEdit(target: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.SOS_CALL_TARGET] = if (target == "emergency") "emergency" else "parent"
}
