/*
 * Presents the screen mirror view as a route callable; the animated-content scope and back-stack
 * entry passed to invoke are unused.
 */
package com.dorrabex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorrabex.app.ui.screen.ScreenMirrorScreen

class ScreenMirrorRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops the top entry.
        ScreenMirrorScreen(onBack = { nav.popBackStack() })
    }
}
