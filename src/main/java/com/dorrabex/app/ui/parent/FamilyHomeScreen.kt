package com.dorrabex.app.ui.parent

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorrabex.app.ui.notifications.UI
import com.dorrabex.app.ui.theme.brandPrimary

/**
 * Parent home: the family code to pair a child with, the child devices reported by the backend
 * (one of them is the managed device), and tiles that open the other parent screens.
 */
@Composable
fun FamilyHomeScreen(
    onOpenDashboard: () -> Unit,
    onOpenContacts: () -> Unit,
    onOpenScreenMirror: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenWeb: () -> Unit,
    onOpenNotifyMgr: () -> Unit,
    onSos: () -> Unit,
) {
    val vm = viewModel<ParentHomeViewModel>()
    val code by vm.familyCode.collectAsState()
    val status by vm.status.collectAsState()
    val managedId by vm.managedDeviceId.collectAsState()
    val loading by vm.loading.collectAsState()

    val tiles = listOf(
        Triple("Status & reports", Icons.Filled.BarChart, onOpenDashboard),
        Triple("Contacts", Icons.Filled.Contacts, onOpenContacts),
        Triple("Screen mirror", Icons.AutoMirrored.Filled.ScreenShare, onOpenScreenMirror),
        Triple("Settings", Icons.Filled.Settings, onOpenSettings),
        Triple("Web activity", Icons.Filled.Language, onOpenWeb),
        Triple("Notifications", Icons.Filled.Notifications, onOpenNotifyMgr),
        Triple("SOS", Icons.Filled.Sos, onSos),
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Family") },
                actions = {
                    IconButton(onClick = { vm.refresh() }) { Icon(Icons.Filled.Refresh, "Refresh", tint = Color.White) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = brandPrimary, titleContentColor = Color.White)
            )
        }
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            HomeCard {
                Text("Family code", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    code.ifBlank { "Not set" },
                    style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = brandPrimary
                )
                Text(
                    "Enter this code on your child's phone to pair it with this family.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Text("Child devices", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            when {
                loading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                !status.ok -> HomeCard { Text("Couldn't reach the server. Tap refresh to try again.") }
                status.devices.isEmpty() -> HomeCard { Text("No child device paired yet.") }
                else -> status.devices.forEach { d ->
                    val selected = d.deviceId == managedId
                    HomeCard(Modifier.clickable { vm.selectManagedDevice(d.deviceId, d.label) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = selected, onClick = { vm.selectManagedDevice(d.deviceId, d.label) })
                            Icon(Icons.Filled.PhoneAndroid, null, tint = brandPrimary)
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(d.label.ifBlank { d.deviceId }, style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    (if (d.battery >= 0) "Battery ${d.battery}%" else "Battery unknown") + " · seen ${lastSeenText(d.lastSeen)}",
                                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            if (selected) Text("Managed", style = MaterialTheme.typography.labelMedium, color = brandPrimary)
                        }
                    }
                }
            }

            tiles.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { (label, icon, onClick) -> HomeTile(label, icon, onClick, Modifier.weight(1f)) }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun HomeCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(UI.Radius),
        colors = UI.cardColors(), elevation = UI.cardElevation()
    ) { Column(Modifier.padding(14.dp)) { content() } }
}

@Composable
private fun HomeTile(label: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier) {
    Card(
        onClick = onClick, modifier = modifier.height(96.dp), shape = RoundedCornerShape(UI.Radius),
        colors = UI.cardColors(), elevation = UI.cardElevation()
    ) {
        Column(
            Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(icon, null, Modifier.size(30.dp), tint = brandPrimary)
            Spacer(Modifier.height(6.dp))
            Text(label, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}

/** Relative time for a last-seen stamp in epoch milliseconds; 0 means never. */
private fun lastSeenText(lastSeen: Long): String =
    if (lastSeen <= 0L) "never"
    else DateUtils.getRelativeTimeSpanString(lastSeen, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
