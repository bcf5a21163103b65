/*
 * Adapts the child home screen to the navigation host, turning each of its three callbacks into a
 * push of a fixed route.
 */
package com.dorrabex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ChildHomeRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each navigate adds an entry above home, so back returns here.
        ChildHome(
            onOpenSetup = { nav.navigate("child_setup") },
            onTasks = { nav.navigate("child_tasks") },
            onContacts = { nav.navigate("child_contacts") },
        )
    }
}
