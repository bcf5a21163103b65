/*
 * Turns each Preferences snapshot into the soft-registered flag and passes it to a Boolean
 * collector.
 */
package com.dorrabex.app.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class SoftRegisteredCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // An unset key counts as false, so a store without this key reads as not registered.
        val registered = preferences[SettingsRepository.SOFT_REGISTERED] ?: false
        collector.emit(registered)
    }
}
