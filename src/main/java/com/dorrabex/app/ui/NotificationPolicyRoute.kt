/*
 * Exposes the notification policy screen through an invoke that takes an animated-content scope
 * and back-stack entry, and ignores both.
 */
package com.dorrabex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorrabex.app.ui.notifications.NotificationPolicyScreen

class NotificationPolicyRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops the top entry, returning to the previous entry on the stack.
        NotificationPolicyScreen(onBack = { nav.popBackStack() })
    }
}
