/*
 * Maps an app row to its package name, for use as a list key.
 */
package com.dorrabex.app.ui.notifications

import com.dorrabex.app.data.WpApi

internal object AppRowPackageKey : (WpApi.AppRow) -> String {
    override fun invoke(app: WpApi.AppRow): String {
        return app.packageName
    }
}
