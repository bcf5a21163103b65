/*
 * Forwards each Preferences snapshot downstream as the stored app-lock hash, or as an empty string
 * when the key is missing.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AppLockHashCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.APP_LOCK_HASH] ?: "")
    }
}
