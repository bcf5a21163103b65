/*
 * Loads the child's app list and the family's notification rules, lets the parent change them on
 * screen, and writes them back when Save is tapped. A one-shot LaunchedEffect reads the family
 * code and managed device id from SettingsRepository and fetches both remote sets on the IO
 * dispatcher. It then clears the loading flag, which replaces the spinner with the list. Switches
 * change only local Compose state. Nothing is sent until the Save button runs two network writes
 * in sequence and shows the combined result in a toast.
 */
package com.dorrabex.app.ui.notifications

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorrabex.app.R
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Lets the parent choose which of the child's apps may still post notifications while the pause schedule is active.
@Composable
fun NotificationPolicyScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // remember keeps one repository instance across recompositions instead of building a new one
    // each time.
    val settings = remember { SettingsRepository(context) }
    val scope = rememberCoroutineScope()

    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    // Starts true. If the settings fetch returns null or not ok, this default and an empty allowed
    // list stay in place, and a save would write those values.
    var blockAll by remember { mutableStateOf(true) }
    var apps by remember { mutableStateOf(emptyList<WpApi.AppRow>()) }
    // Snapshot list of allowed package names. Each row reads it, so a toggle recomposes that row.
    // Allowed entries for apps not shown (system apps, or apps missing from the sync) are never
    // changed by the switches and are saved back as loaded.
    val allowed = remember { mutableStateListOf<String>() }
    var familyCode by remember { mutableStateOf("") }
    var managedDev by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        familyCode = settings.familyCode.first()
        managedDev = settings.managedDeviceId.first()
        // Without a family code nothing is fetched, so the screen shows the "hasn't synced" card
        // and the Save button returns early.
        if (familyCode.isBlank()) { loading = false; return@LaunchedEffect }
        // workerSettings runs before notifPolicySync, both off the main thread. The pair puts the
        // sync result first, so childApps comes from notifPolicySync and pol from workerSettings.
        val (childApps, pol) = withContext(Dispatchers.IO) {
            val ws = WpApi.workerSettings(familyCode, managedDev)
            WpApi.notifPolicySync(familyCode) to ws
        }
        // Drops system apps and sorts the rest by lowercased name, so "zoom", "Alarm", "bank"
        // display as "Alarm", "bank", "zoom".
        apps = childApps.filter { !it.system }.sortedBy { it.name.lowercase() }
        if (pol?.ok == true) {
            blockAll = pol.blockAll
            // Clearing first makes the loaded list replace, not extend, whatever the list held
            // before.
            allowed.clear(); allowed.addAll(pol.allowed)
        }
        // Set last, so the list is composed only after apps and rules are both in place.
        loading = false
    }

    Scaffold(
        topBar = { CenterAlignedTopAppBar(title = { Text(stringResource(R.string.ss_notif_policy_title)) }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") } }) },
        floatingActionButton = {
            if (!loading) FloatingActionButton(onClick = {
                if (familyCode.isBlank() || saving) return@FloatingActionButton
                saving = true
                scope.launch {
                    // allowed is copied with toList before the writes. The time-settings write
                    // still runs if the allowed-list write returned false.
                    val ok = withContext(Dispatchers.IO) {
                        val allowedSaved = WpApi.notifPolicySet(familyCode, allowed.toList())
                        val ts = WpApi.setWorkerTimeSettings(familyCode, managedAppBlocking = null, blockAllNotificationsPaused = blockAll, deviceId = managedDev)
                        // The save counts as successful only if both writes succeeded.
                        allowedSaved && ts.ok
                    }
                    // Cleared after either outcome so a new attempt is possible. The click guard
                    // ignores taps while it is set, which keeps two saves from overlapping.
                    saving = false
                    // Runs back on the composition scope's dispatcher after withContext returns,
                    // so the toast is shown from the main thread.
                    Toast.makeText(context, if (ok) "Notification rules saved" else "Couldn't save — check connection", Toast.LENGTH_SHORT).show()
                }
            }) { Icon(Icons.Default.Save, contentDescription = "Save") }
        }
    ) { padding ->
        if (loading) {
            Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() }
        } else {
            // Item keys are package names, and LazyColumn requires them to be unique within apps.
            // The trailing 80dp spacer leaves room so the floating Save button does not cover the
            // last card.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), content = {
                item { ParentBannerCard(Icons.Default.Schedule, stringResource(R.string.ss_notif_body)) }
                item { SwitchSettingCard("Block all notifications during pause", "When the pause schedule is active, cancels notifications from apps not explicitly allowed.", blockAll, { blockAll = it }, Icons.Default.NotificationsOff) }
                if (apps.isEmpty()) item { Card(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(UI.Radius), colors = UI.cardColors(), elevation = UI.cardElevation()) { Text("App list hasn't synced yet.", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(12.dp)) } }
                items(apps, key = { it.packageName }) { a ->
                    val isOn = a.packageName in allowed
                    Card(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(UI.Radius), colors = UI.cardColors(), elevation = UI.cardElevation()) {
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            AppIcon(LocalContext.current, a.packageName, Modifier.size(44.dp), contentDescription = null)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) { Text(a.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis); Text(a.packageName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                            // Uses isOn as read when the row was composed. An on switch removes
                            // the package and an off switch adds it, so a toggle never adds a
                            // second copy.
                            Switch(checked = isOn, onCheckedChange = { if (isOn) { allowed.remove(a.packageName) } else { allowed.add(a.packageName) } })
                        }
                    }
                }
                item { Spacer(Modifier.height(80.dp)) }
            })
        }
    }
}
