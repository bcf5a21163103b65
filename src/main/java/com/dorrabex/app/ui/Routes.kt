package com.dorrabex.app.ui

/**
 * Routes the family home opens by name; each equals a route registered by
 * ParentDashboardNavHostContent, or the tap would throw.
 */
object Routes {
    /** Status and reports open the reports screen. */
    const val STATUS = "reports"
    /**
     * Like STATUS, each value must exactly match a registered route name.
     */
    const val CONTACTS = "contacts"
    const val SCREEN_MIRROR = "screen"
    const val SETTINGS = "settings"
}
