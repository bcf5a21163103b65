/*
 * Child-side kiosk home screen built with Compose. ChildHome reads the allowed apps, a loading
 * flag, the child's name and the SOS number from LauncherViewModel. It shows task and contact
 * buttons, SOS, an optional call button and a grid of allowed apps. Two remembered flags open
 * ParentDialog, which puts pausing, lockdown-off and setup behind the PIN, and RemovalDialog,
 * which checks the removal code and then awaits DorraBexApp.handleRemoteRemove. The private
 * helpers start apps and the dialer, and dial lifts call-app blocking through BlockedAppsCache
 * before it opens anything.
 */
package com.dorrabex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorrabex.app.DorraBexApp
import com.dorrabex.app.domain.InstalledApp
import com.dorrabex.app.service.BlockedAppsCache
import com.dorrabex.app.ui.launcher.LauncherViewModel
import com.dorrabex.app.ui.notifications.AppIcon
import com.dorrabex.app.ui.theme.ErrorRed
import com.dorrabex.app.ui.theme.brandPrimary
import kotlinx.coroutines.launch

/**
 * The child's kiosk launcher: the allowed apps, tasks and contacts, SOS, the parent's exit behind
 * the PIN, and the removal code that takes protection off the device.
 */
@Composable
fun ChildHome(onOpenSetup: () -> Unit, onTasks: () -> Unit, onContacts: () -> Unit) {
    val context = LocalContext.current
    // viewModel() ties the LauncherViewModel to the current ViewModelStoreOwner, so the dialogs
    // below receive this same instance and its state outlives recomposition.
    val vm: LauncherViewModel = viewModel()
    // collectAsState recomposes the screen whenever one of the view model's flows emits a new
    // value.
    val apps by vm.allowed.collectAsState()
    val loading by vm.loading.collectAsState()
    val childName by vm.childName.collectAsState()
    val sosNumber by vm.sosNumber.collectAsState()
    // These flags only decide whether a dialog is in the composition. Each dialog remembers its
    // own fields, so closing and reopening one starts it empty.
    var showParent by remember { mutableStateOf(false) }
    var showRemoval by remember { mutableStateOf(false) }

    // A blank child name falls back to the title "Home". The lock icon in the bar is the only way
    // into the parent options.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (childName.isBlank()) "Home" else "Hi, $childName") },
                actions = {
                    IconButton(onClick = { showParent = true }) {
                        Icon(Icons.Filled.Lock, contentDescription = "Parent", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = brandPrimary, titleContentColor = Color.White
                )
            )
        }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp)) {
            // Tasks and Contacts each take weight(1f), so they split the row in equal halves.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = onTasks, modifier = Modifier.weight(1f).height(52.dp)) {
                    Icon(Icons.Filled.Checklist, null)
                    Spacer(Modifier.size(8.dp))
                    Text("Tasks")
                }
                Button(onClick = onContacts, modifier = Modifier.weight(1f).height(52.dp)) {
                    Icon(Icons.Filled.Contacts, null)
                    Spacer(Modifier.size(8.dp))
                    Text("Contacts")
                }
            }
            Spacer(Modifier.size(12.dp))
            // The toast follows reportSos directly, and nothing here waits for or checks a result.
            Button(
                onClick = {
                    vm.reportSos()
                    Toast.makeText(context, "SOS sent to your parent", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ErrorRed, contentColor = Color.White),
            ) {
                Icon(Icons.Filled.Sos, null)
                Spacer(Modifier.size(8.dp))
                Text("SOS")
            }
            // The number is resolved ahead of time, so the child sees whom SOS calls.
            if (sosNumber.isNotBlank()) {
                Spacer(Modifier.size(8.dp))
                // ACTION_DIAL only opens the dialer with the number filled in, so the child still
                // has to press call.
                OutlinedButton(onClick = { dial(context, sosNumber) }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Filled.Call, null)
                    Spacer(Modifier.size(8.dp))
                    Text("Call $sosNumber")
                }
            }
            Spacer(Modifier.size(16.dp))
            Text("Your apps", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.size(8.dp))
            // weight(1f) gives this box all the height left after the buttons, which keeps "Remove
            // protection" at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // loading is checked first, so the empty-list message appears only after loading
                // has ended.
                when {
                    loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    apps.isEmpty() -> Text(
                        "No apps are allowed right now.",
                        Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    else -> LazyVerticalGrid(GridCells.Adaptive(88.dp), Modifier.fillMaxSize()) {
                        // Keying by package name keeps each tile's identity when the allowed list
                        // changes. A tap starts that app's launch intent.
                        items(apps, key = { it.packageName }) { app -> AppTile(app) { launchApp(context, app.packageName) } }
                    }
                }
            }
            // The child can open this dialog, but only the right removal code does anything.
            TextButton(onClick = { showRemoval = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Remove protection")
            }
        }
    }

    // Each dialog's onDismiss resets its own flag, which removes it from the composition and drops
    // its remembered fields.
    if (showParent) ParentDialog(vm, onOpenSetup) { showParent = false }
    if (showRemoval) RemovalDialog(vm) { showRemoval = false }
}

/**
 * One grid cell: a 52dp icon over a label cut to two lines with an ellipsis. The whole column is
 * the click target.
 */
@Composable
private fun AppTile(app: InstalledApp, onClick: () -> Unit) {
    Column(
        Modifier.clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is loaded by package name through AppIcon, and the icon field of InstalledApp
        // is not used here.
        AppIcon(LocalContext.current, app.packageName, Modifier.size(52.dp), contentDescription = null)
        Spacer(Modifier.size(4.dp))
        Text(
            app.label, style = MaterialTheme.typography.bodySmall, maxLines = 2,
            overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center
        )
    }
}

/** PIN first; the right PIN offers pausing the kiosk, turning the lockdown off, and the setup checklist. */
@Composable
private fun ParentDialog(vm: LauncherViewModel, onOpenSetup: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // A wrong try wipes the PIN, while the error label stays until the next keystroke clears it.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Once true, the same dialog shows the options instead of the PIN field. It stays true until
    // the dialog leaves the composition.
    var unlocked by remember { mutableStateOf(false) }

    if (!unlocked) {
        // checkPin decides the outcome. A wrong PIN clears the field and sets the error flag, and
        // the dialog stays on the PIN step.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Parent PIN") },
            text = {
                OutlinedTextField(
                    pin, { pin = it; wrong = false },
                    label = { Text("PIN") },
                    singleLine = true,
                    isError = wrong,
                    supportingText = { if (wrong) Text("Wrong PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
            },
            confirmButton = {
                Button(onClick = { if (vm.checkPin(pin)) unlocked = true else { wrong = true; pin = "" } }) { Text("Unlock") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        )
    } else {
        // Local helper shared by both pause buttons. It pauses the kiosk for ms, confirms with a
        // toast naming label, then closes the dialog.
        fun pause(ms: Long, label: String) {
            vm.pauseKiosk(ms)
            Toast.makeText(context, "Lockdown paused for $label", Toast.LENGTH_SHORT).show()
            onDismiss()
        }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Parent options") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // 15 × 60,000 ms gives 900,000 ms, and the hour button passes 60 × 60,000 =
                    // 3,600,000 ms.
                    OutlinedButton(onClick = { pause(15 * 60_000L, "15 minutes") }, Modifier.fillMaxWidth()) { Text("Pause 15 min") }
                    OutlinedButton(onClick = { pause(60 * 60_000L, "1 hour") }, Modifier.fillMaxWidth()) { Text("Pause 1 hour") }
                    // Unlike the pause buttons, this passes no duration. The view model's
                    // disableLockdown is called as is, then a toast confirms and the dialog
                    // closes.
                    OutlinedButton(
                        onClick = {
                            vm.disableLockdown()
                            Toast.makeText(context, "Lockdown turned off", Toast.LENGTH_SHORT).show()
                            onDismiss()
                        },
                        Modifier.fillMaxWidth()
                    ) { Text("Turn lockdown off") }
                    // Closes the dialog first, then hands control to the caller's setup route.
                    OutlinedButton(onClick = { onDismiss(); onOpenSetup() }, Modifier.fillMaxWidth()) { Text("Setup") }
                }
            },
            confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        )
    }
}

/** The removal code (the family code) releases protection and unpairs this device. */
@Composable
private fun RemovalDialog(vm: LauncherViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // As in the PIN dialog, a wrong code clears the field and the error flag lasts until the next
    // edit.
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Remove protection") },
        text = {
            Column {
                Text(
                    "Enter the removal code shown on the parent's phone.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.size(8.dp))
                // Neither masking nor a keyboard type is set, so the code is typed as ordinary
                // text.
                OutlinedTextField(
                    code, { code = it; wrong = false },
                    label = { Text("Removal code") },
                    singleLine = true,
                    isError = wrong,
                    supportingText = { if (wrong) Text("Wrong code") },
                )
            }
        },
        confirmButton = {
            Button(onClick = {
                if (vm.checkRemovalCode(code)) {
                    // This cast requires the manifest's application class to be DorraBexApp, and
                    // otherwise it throws ClassCastException.
                    val app = context.applicationContext as DorraBexApp
                    // Shown before the work starts, because the removal itself is awaited inside
                    // the coroutine below.
                    Toast.makeText(context, "Removing protection…", Toast.LENGTH_SHORT).show()
                    // The dialog stays until the removal is done: closing it would cancel its scope.
                    scope.launch {
                        // handleRemoteRemove suspends, and onDismiss runs only after it returns.
                        // If it throws, onDismiss is skipped and the dialog stays open.
                        app.handleRemoteRemove()
                        onDismiss()
                    }
                } else { wrong = true; code = "" }
            }) { Text("Remove") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Packages without a launch intent are ignored. NEW_TASK lets the start work from any context, and
 * runCatching swallows a start that throws.
 */
private fun launchApp(context: Context, packageName: String) {
    val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/**
 * Order matters here: arming comes before startActivity, so the dialer's first window event
 * already falls inside the grace period that BlockedAppsCache.isBlocked honours.
 */
private fun dial(context: Context, number: String) {
    // The dialer may be in the blocked set; it must stay open for this call.
    BlockedAppsCache.armCallApp()
    // A device without a dialer has nothing to open.
    runCatching {
        // The tel: URI puts the number into the dialer's field, and a failure to start is
        // swallowed by the surrounding runCatching.
        context.startActivity(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
