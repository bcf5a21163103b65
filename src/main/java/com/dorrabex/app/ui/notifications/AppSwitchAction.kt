/*
 * Switch callback that adds the app's package name to the shared allowed list when checked and
 * removes it when unchecked.
 */
package com.dorrabex.app.ui.notifications

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dorrabex.app.data.WpApi

internal class AppSwitchAction(
    private val allowed: SnapshotStateList<String>,
    private val app: WpApi.AppRow,
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        if (isChecked) allowed.add(app.packageName) else allowed.remove(app.packageName)
    }
}
