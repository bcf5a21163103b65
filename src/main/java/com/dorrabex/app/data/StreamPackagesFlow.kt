/*
 * Projects the stored stream-package string, unparsed, out of each upstream Preferences snapshot.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stream-app packages stored under [SettingsRepository.STREAM_PACKAGES];
 * emits "" when nothing is stored.
 */
class StreamPackagesFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Any preference write re-emits the string, even if this key did not change.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsRepository.STREAM_PACKAGES].orEmpty())
        }
    }
}
