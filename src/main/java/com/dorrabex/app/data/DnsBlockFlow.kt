/*
 * Turns each upstream Preferences snapshot into the DNS blocking flag; a missing key reads as
 * true, so blocking counts as on until it is saved.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DnsBlockFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { prefs -> collector.emit(prefs[SettingsRepository.DNS_BLOCK] ?: true) }
    }
}
