package com.dorrabex.app.ui.parent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.dorrabex.app.ui.theme.brandPrimary

private class ParentTab(val route: String, val label: String, val icon: ImageVector)

private val tabs = listOf(
    ParentTab("home", "Home", Icons.Filled.Home),
    ParentTab("apps", "Apps", Icons.Filled.Apps),
    ParentTab("time", "Time", Icons.Filled.Schedule),
    ParentTab("tasks", "Tasks", Icons.Filled.Checklist),
    ParentTab("location", "Location", Icons.Filled.LocationOn),
    ParentTab("reports", "Reports", Icons.Filled.BarChart),
)

/**
 * Parent dashboard frame: six tabs, with account and alerts as two small buttons stacked at the
 * end. The entry matching the current route is highlighted.
 */
@Composable
fun ParentBottomBar(nav: NavHostController) {
    val entry by nav.currentBackStackEntryAsState()
    val current = entry?.destination?.route
    // Tabs sit on top of "home", so back from any tab returns home instead of walking every tab.
    val go: (String) -> Unit = { route ->
        nav.navigate(route) {
            launchSingleTop = true
            popUpTo("home")
        }
    }
    NavigationBar {
        tabs.forEach { tab ->
            NavigationBarItem(
                selected = current == tab.route,
                onClick = { go(tab.route) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.label, style = MaterialTheme.typography.labelSmall, maxLines = 1) },
            )
        }
        Column {
            SmallBarButton(Icons.Filled.AccountCircle, "Account", current == "account") { go("account") }
            SmallBarButton(Icons.Filled.Notifications, "Alerts", current == "alerts") { go("alerts") }
        }
    }
}

@Composable
private fun SmallBarButton(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(36.dp),
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = if (selected) brandPrimary else MaterialTheme.colorScheme.onSurfaceVariant
        ),
    ) { Icon(icon, contentDescription = label) }
}
