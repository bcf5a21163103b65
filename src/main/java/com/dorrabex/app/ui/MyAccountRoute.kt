/*
 * Wraps the account screen in a callable with the same invoke shape as the other routes; the scope
 * and entry go unused.
 */
package com.dorrabex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorrabex.app.ui.parent.MyAccountScreen

class MyAccountRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back returns by popping the controller's top entry.
        MyAccountScreen(onBack = { nav.popBackStack() })
    }
}
