/*
 * Wraps the settings screen; unlike the other routes, it wires no back action, only a jump to
 * contacts.
 */
package com.dorrabex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorrabex.app.ui.settings.SettingsScreen

class SettingsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // launchSingleTop keeps repeated taps from stacking contacts twice when it is already on
        // top.
        SettingsScreen(onOpenContacts = { nav.navigate(Routes.CONTACTS) { launchSingleTop = true } })
    }
}
