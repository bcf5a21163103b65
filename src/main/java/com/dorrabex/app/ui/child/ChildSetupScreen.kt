/*
 * Renders a scrollable checklist in which each card shows whether a device setting is granted and
 * opens the matching system settings page. Four of the flags are read directly when the screen
 * first composes and are read again on every ON_RESUME, so the cards update when the user comes
 * back from Settings. The usage-access card and the optional OEM card are passed done = false, so
 * they never show as done. isDefaultHome works out the launcher flag by resolving the HOME intent.
 */
package com.dorrabex.app.ui.child

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dorrabex.app.ui.common.PermissionCard
import com.dorrabex.app.ui.common.deviceAdminIntent
import com.dorrabex.app.ui.common.isAccessibilityEnabled
import com.dorrabex.app.ui.common.isDeviceAdminActive
import com.dorrabex.app.ui.common.isNotificationAccessEnabled
import com.dorrabex.app.util.OemSecurityHelper

/** Parent-run checklist of the permissions the child device needs; states refresh on resume. */
@Composable
fun ChildSetupScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Each starting value comes from a direct check, so the first frame is already correct before
    // any resume event arrives. remember keeps the values across recompositions until the observer
    // replaces them.
    var accessibilityOn by remember { mutableStateOf(isAccessibilityEnabled(context)) }
    var notificationOn by remember { mutableStateOf(isNotificationAccessEnabled(context)) }
    var adminOn by remember { mutableStateOf(isDeviceAdminActive(context)) }
    var homeOn by remember { mutableStateOf(isDefaultHome(context)) }
    // detect() runs only once for this composition, and a null result hides the OEM card further
    // down.
    val oem = remember { OemSecurityHelper.detect() }

    // Keying the effect on lifecycleOwner means a new owner gets a fresh observer. onDispose
    // removes the observer, so it does not keep writing into this screen's state after the screen
    // leaves composition.
    DisposableEffect(lifecycleOwner) {
        // After the first composition, this observer is the only place the flags change. Granting
        // a permission in Settings and then returning resumes the host, which fires this observer.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                accessibilityOn = isAccessibilityEnabled(context)
                notificationOn = isNotificationAccessEnabled(context)
                adminOn = isDeviceAdminActive(context)
                homeOn = isDefaultHome(context)
            }
        }
        // A newly added observer is brought up to the owner's current state. If the host is
        // already resumed, ON_RESUME is sent straight away and the flags are re-read once.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // verticalScroll lets the cards run past the screen on small devices, and statusBarsPadding
    // keeps the heading clear of the status bar.
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(16.dp))
        Text("Set up protection", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        Text("A parent should turn these on once, then hand the phone back to the child.",
            Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))

        PermissionCard(
            "App Blocking & Guard",
            "Blocks disallowed apps and stops attempts to remove Family Shield.",
            accessibilityOn,
            "Open Accessibility settings",
        ) { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }

        PermissionCard(
            "Suppress Notifications",
            "Hides notifications from blocked apps.",
            notificationOn,
            "Open Notification access",
        ) { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }

        PermissionCard(
            "Tamper Protection",
            "Stops the app being uninstalled until protection is turned off.",
            adminOn,
            "Enable protection",
        ) { context.startActivity(deviceAdminIntent(context)) }

        PermissionCard(
            "Usage Access",
            "Needed for screen-time reports.",
            done = false,
            action = "Open Usage access",
        ) { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }

        PermissionCard(
            "Set as Home screen",
            "Makes Family Shield the launcher so the child stays inside it. Choose Family Shield and set it as Always/Default.",
            homeOn,
            "Choose Home app",
        ) {
            // ACTION_HOME_SETTINGS is not handled on every device. runCatching catches the failed
            // launch and falls back to the general Settings screen.
            runCatching { context.startActivity(Intent(Settings.ACTION_HOME_SETTINGS)) }
                .onFailure { context.startActivity(Intent(Settings.ACTION_SETTINGS)) }
        }

        // This card appears only when detect() found a known vendor security app. Its button
        // passes that same detected value to openSecurityApp.
        if (oem != null) {
            PermissionCard(
                "Allow via ${oem.appName}",
                "On this phone, open ${oem.appName} and turn OFF automatic app scanning, then allow auto-start / trust Family Shield so protection keeps running.",
                done = false,
                action = "Open ${oem.appName}",
            ) { OemSecurityHelper.openSecurityApp(context, oem) }
        }

        Spacer(Modifier.height(16.dp))
        // The main hand-over button is only enabled once App Blocking is on.
        val essentialsReady = accessibilityOn
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(52.dp),
            enabled = essentialsReady,
        ) { Text(if (essentialsReady) "Done — hand phone to child" else "Enable App Blocking to continue") }
        // This button calls the same onDone without checking any flag, so setup can be left
        // unfinished.
        TextButton(onClick = onDone, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text("Skip for now")
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Whether Family Shield is currently set as the device's default Home app. */
private fun isDefaultHome(context: Context): Boolean {
    // Any exception thrown while querying the package manager becomes false, so the card shows as
    // not done rather than crashing the screen.
    return runCatching {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // With MATCH_DEFAULT_ONLY, the result is the activity the system would launch for HOME.
        // When no default launcher is chosen and several are installed, the result is usually the
        // system chooser, whose package does not match, so the result is false.
        val resolved = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // A null resolution or a null activityInfo turns the left side into null, which never
        // equals packageName, so the result is false.
        resolved?.activityInfo?.packageName == context.packageName
    }.getOrDefault(false)
}
