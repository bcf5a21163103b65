/*
 * Turns each upstream Preferences snapshot into the DNS monitoring flag; an unwritten key emits
 * false, the opposite default to DnsBlockFlow.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DnsMonitorFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { prefs -> collector.emit(prefs[SettingsRepository.DNS_MONITOR] ?: false) }
    }
}
