/*
 * Produces a DataStore edit saving csv unparsed under STREAM_PACKAGES, overwriting the previous
 * value.
 */
package com.dorrabex.app.data

import androidx.datastore.preferences.core.MutablePreferences

fun streamingPackagesCsvEdit(csv: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.STREAM_PACKAGES] = csv
}
