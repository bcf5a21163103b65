/*
 * Returns a DataStore edit storing stamp, as given, under STREAM_FIRED_STAMP.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

fun streamingFiredStampEdit(stamp: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.STREAM_FIRED_STAMP] = stamp
}
