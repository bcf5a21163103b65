/*
 * Builds the parent dashboard's navigation graph by registering fourteen string routes on a
 * NavGraphBuilder, each tied to one screen composable. Route objects such as the home, account,
 * settings, alerts, contacts, screen and notify routes receive the shared NavHostController. They
 * are then called with the composable's scope receiver and the back stack entry. The other screens
 * are called with no arguments and get neither.
 */
package com.dorrabex.app.ui

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.dorrabex.app.ui.apps.AppsContent
import com.dorrabex.app.ui.location.LocationContent
import com.dorrabex.app.ui.reports.ReportsContent
import com.dorrabex.app.ui.schedule.TimeTrackingContent
import com.dorrabex.app.ui.sos.SosPolicyScreen
import com.dorrabex.app.ui.tasks.TasksContent
import com.dorrabex.app.ui.web.WebContent

/**
 * Implementing the (NavGraphBuilder) -> Unit function type lets an instance be passed directly as
 * a graph-builder lambda; the controller it holds is the one every route here navigates with.
 */
internal class ParentDashboardNavHostContent(private val nav: NavHostController) : (NavGraphBuilder) -> Unit {
  override fun invoke(builder: NavGraphBuilder) {
    // A new route object is built each time this content lambda runs, then invoked with this scope
    // and the entry.
    builder.composable(route = "home", content = {
          navBackStackEntry: NavBackStackEntry ->
      ParentDashboardHomeRoute(nav)(this, navBackStackEntry)
    })

    // This screen receives neither nav nor the entry, so it cannot navigate through this
    // controller.
    builder.composable(route = "apps", content = {
          navBackStackEntry: NavBackStackEntry ->
      AppsContent()
    })

    builder.composable(route = "time", content = {
          navBackStackEntry: NavBackStackEntry ->
      TimeTrackingContent()
    })

    builder.composable(route = "tasks", content = {
          navBackStackEntry: NavBackStackEntry ->
      TasksContent()
    })

    builder.composable(route = "location", content = {
          navBackStackEntry: NavBackStackEntry ->
      LocationContent()
    })

    builder.composable(route = "reports", content = {
          navBackStackEntry: NavBackStackEntry ->
      ReportsContent()
    })

    builder.composable(route = "account", content = {
          navBackStackEntry: NavBackStackEntry ->
      MyAccountRoute(nav)(this, navBackStackEntry)
    })

    builder.composable(route = "settings", content = {
          navBackStackEntry: NavBackStackEntry ->
      SettingsRoute(nav)(this, navBackStackEntry)
    })

    builder.composable(route = "alerts", content = {
          navBackStackEntry: NavBackStackEntry ->
      AlertsRoute(nav)(this, navBackStackEntry)
    })

    builder.composable(route = "contacts", content = {
          navBackStackEntry: NavBackStackEntry ->
      ContactsRoute(nav)(this, navBackStackEntry)
    })

    builder.composable(route = "screen", content = {
          navBackStackEntry: NavBackStackEntry ->
      ScreenMirrorRoute(nav)(this, navBackStackEntry)
    })

    builder.composable(route = "web", content = {
          navBackStackEntry: NavBackStackEntry ->
      WebContent()
    })

    builder.composable(route = "notify", content = {
          navBackStackEntry: NavBackStackEntry ->
      NotificationPolicyRoute(nav)(this, navBackStackEntry)
    })

    // The back action pops one entry; the Boolean popBackStack returns is ignored, so nothing else
    // happens when the stack cannot be popped.
    builder.composable(route = "sos", content = {
          navBackStackEntry: NavBackStackEntry ->
      SosPolicyScreen(onBack = { nav.popBackStack()
          })
    })
  }
}
