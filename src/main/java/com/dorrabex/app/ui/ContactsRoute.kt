package com.dorrabex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorrabex.app.ui.contacts.ContactsScreen

/**
 * Back pops one entry, returning to whichever screen opened contacts.
 * Back pops this entry; if it is the only entry, popBackStack returns false and nothing moves.
 */
internal class ContactsRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        ContactsScreen(
            onBack = { nav.popBackStack() },
        )
    }
}
