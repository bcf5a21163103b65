/*
 * Adapts a Preferences collector so it forwards only the app-lock e-mail, sending an empty string
 * when the key is unset.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AppLockEmailCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.APP_LOCK_EMAIL] ?: "")
    }
}
