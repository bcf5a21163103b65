/*
 * Maps the preferences stream to the last notified contact id via LastNotifiedContactIdCollector.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * @param upstream Upstream flow from [SettingsRepository]
 */
class LastNotifiedContactIdFlow(private val upstream: Flow<Preferences>) : Flow<Int> {

    /**
     * Emits per upstream snapshot, so writes to other keys repeat the id.
     */
    override suspend fun collect(collector: FlowCollector<Int>) = upstream.collect(
        LastNotifiedContactIdCollector(collector)
    )
}
