package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps preferences to the dialer flag; unlike lockdown, the missing-key default here is true.
 */
class DialerDisabledCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {

    // The dialer counts as disabled until a value has been stored
    override suspend fun emit(value: Preferences) =
        downstream.emit(value[SettingsRepository.DIALER_DISABLED] ?: true)
}
