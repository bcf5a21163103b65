/*
 * Forwards the kiosk-paused-until Long from each Preferences snapshot and emits 0 when it is
 * unset, so downstream cannot tell unset from a stored 0.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class KioskPausedUntilCollector(private val downstream: FlowCollector<Long>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.KIOSK_PAUSED_UNTIL] ?: 0L)
    }
}
