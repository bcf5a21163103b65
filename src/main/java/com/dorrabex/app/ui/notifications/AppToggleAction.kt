/*
 * Click callback that flips an app's allowed-list membership using the checked value captured at
 * construction, not the list's current contents.
 */
package com.dorrabex.app.ui.notifications

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dorrabex.app.data.WpApi

internal class AppToggleAction(
    private val checked: Boolean,
    private val allowed: SnapshotStateList<String>,
    private val app: WpApi.AppRow,
) : () -> Unit {
    override fun invoke() {
        if (checked) allowed.remove(app.packageName) else allowed.add(app.packageName)
    }
}
