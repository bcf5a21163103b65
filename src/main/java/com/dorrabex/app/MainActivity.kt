package com.dorrabex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.ui.AppLockScreen
import com.dorrabex.app.ui.ChildHomeRoute
import com.dorrabex.app.ui.ContactsRoute
import com.dorrabex.app.ui.ParentDashboardNavHostContent
import com.dorrabex.app.ui.RoleScreen
import com.dorrabex.app.ui.TrialExpiredScreen
import com.dorrabex.app.ui.TrialWelcomeRoute
import com.dorrabex.app.ui.child.ChildSetupScreen
import com.dorrabex.app.ui.parent.ParentBottomBar
import com.dorrabex.app.ui.tasks.TasksScreen
import com.dorrabex.app.ui.theme.DorraBexTheme
import kotlinx.coroutines.flow.first

/** Launcher and Home activity: one NavHost for both roles, behind the app lock when one is set. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context keeps the repository from holding on to the activity.
        val settings = SettingsRepository(applicationContext)
        setContent { DorraBexTheme { AppRoot(settings) } }
    }
}

/** Routes registered by ParentDashboardNavHostContent; the parent bottom bar shows on these. */
private val parentRoutes = setOf(
    "home", "apps", "time", "tasks", "location", "reports", "account",
    "settings", "alerts", "contacts", "screen", "web", "notify", "sos",
)

/** Where the app opens, from what is stored: no trial yet, no role yet, else the role's home. */
internal fun startRoute(trialStartedAt: Long, role: String): String = when {
    // The trial is checked before the role, so without a trial start the trial screen shows even
    // when a role is stored.
    trialStartedAt == 0L -> "trial"
    role == SettingsRepository.ROLE_PARENT -> "home"
    role == SettingsRepository.ROLE_CHILD -> "child_home"
    else -> "role"
}

private class Start(val route: String, val lockHash: String)

@Composable
private fun AppRoot(settings: SettingsRepository) {
    // Nothing but the background shows until the stored values have been read (DataStore reads
    // off the main thread), so neither the wrong first screen nor the locked app flashes.
    val start by produceState<Start?>(null) {
        // Read once when AppRoot enters composition; a lock set later applies only the next time
        // it enters.
        value = Start(startRoute(settings.trialStartedAt.first(), settings.role.first()), settings.appLockHash.first())
    }
    // Saved with the activity, so turning the phone does not ask for the password again.
    var unlocked by rememberSaveable { mutableStateOf(false) }
    /**
     * Copied into a local so the when branches can smart-cast it; a delegated property cannot be.
     */
    val s = start
    when {
        s == null -> Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
        // A blank hash means no lock is set.
        s.lockHash.isNotBlank() && !unlocked -> AppLockScreen(s.lockHash) { unlocked = true }
        else -> AppNavHost(s.route, settings)
    }
}

@Composable
private fun AppNavHost(startDestination: String, settings: SettingsRepository) {
    val nav = rememberNavController()
    // Handed to the trial route, which runs outside composition when its writes finish.
    val context = LocalContext.current
    // The activity's scope, on the main thread: it outlives the trial and role screens, so their
    // writes finish and navigate after those screens have left.
    val scope = LocalLifecycleOwner.current.lifecycleScope
    Scaffold(
        // The route is read in here, so a navigation recomposes only the bar, not the NavHost.
        bottomBar = {
            val entry by nav.currentBackStackEntryAsState()
            if (entry?.destination?.route in parentRoutes) ParentBottomBar(nav)
        },
        // The screens place their own bars; only the bottom bar's height is taken here.
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        NavHost(nav, startDestination, Modifier.padding(pad).consumeWindowInsets(pad)) {
            composable("trial") { e -> TrialWelcomeRoute(scope, nav, settings, context)(this, e) }
            composable("trial_expired") { TrialExpiredScreen() }
            composable("role") { RoleScreen(scope, nav, settings) }
            // Registers the parent routes; a route added there also needs adding to parentRoutes,
            // or the bar stays hidden on it.
            ParentDashboardNavHostContent(nav)(this)
            composable("child_home") { e -> ChildHomeRoute(nav)(this, e) }
            // From pairing it is the only entry, from child home it sits on it: both end on child home.
            composable("child_setup") {
                ChildSetupScreen(onDone = {
                    nav.navigate("child_home") {
                        popUpTo("child_setup") { inclusive = true }
                        // After the pop, a child home already on top is reused instead of stacked
                        // a second time.
                        launchSingleTop = true
                    }
                })
            }
            composable("child_tasks") { TasksScreen() }
            composable("child_contacts") { e -> ContactsRoute(nav)(this, e) }
        }
    }
}
