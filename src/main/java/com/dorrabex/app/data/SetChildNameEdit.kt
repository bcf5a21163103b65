/*
 * Stores the child name exactly as given, with no trimming or blank check.
 */
package com.dorrabex.app.data

private class SetChildNameEdit(private val name: String) {
    suspend operator fun invoke(prefs: androidx.datastore.preferences.core.MutablePreferences) {
        prefs[SettingsRepository.CHILD_NAME] = name
    }
}
