package com.dorrabex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the app-lock e-mail, or an empty string. */
class AppLockEmailFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Each collect subscribes upstream anew; every Preferences snapshot produces one e-mail
     * emission, duplicates included.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AppLockEmailCollector(collector))
    }
}
