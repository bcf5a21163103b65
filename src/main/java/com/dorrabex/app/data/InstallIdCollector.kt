/*
 * Reads the install ID from each Preferences snapshot and forwards it downstream as a String.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class InstallIdCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // A missing key falls back to a non-null default, so downstream never sees null.
        val installId = preferences[SettingsRepository.INSTALL_ID] ?: ""
        collector.emit(installId)
    }
}
