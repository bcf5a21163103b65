/*
 * Maps each action of the family home screen to a navigation call on the shared controller, some
 * through Routes constants and some through literal route strings.
 */
package com.dorrabex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorrabex.app.ui.parent.FamilyHomeScreen

class ParentDashboardHomeRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Every action sets launchSingleTop, so tapping a button whose destination is already on
        // top reuses that entry rather than stacking a second copy.
        FamilyHomeScreen(
            onOpenDashboard = { nav.navigate(Routes.STATUS) { launchSingleTop = true } },
            onOpenContacts = { nav.navigate(Routes.CONTACTS) { launchSingleTop = true } },
            onOpenScreenMirror = { nav.navigate(Routes.SCREEN_MIRROR) { launchSingleTop = true } },
            onOpenSettings = { nav.navigate(Routes.SETTINGS) { launchSingleTop = true } },
            onOpenWeb = { nav.navigate("web") { launchSingleTop = true } },
            onOpenNotifyMgr = { nav.navigate("notify") { launchSingleTop = true } },
            onSos = { nav.navigate("sos") { launchSingleTop = true } },
        )
    }
}
