/*
 * Turns each Preferences snapshot into the kiosk-armed Boolean for the downstream collector, and
 * treats an absent key as false.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class KioskArmedCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.KIOSK_ARMED] ?: false)
    }
}
