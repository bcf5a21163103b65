package com.dorrabex.app.ui.reports

import android.content.Intent
import android.provider.Settings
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
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorrabex.app.ui.notifications.AppIcon
import com.dorrabex.app.ui.notifications.UI
import com.dorrabex.app.ui.theme.brandPrimary

/** "2 h 5 min" / "12 min" for a duration in milliseconds. */
internal fun formatDuration(ms: Long): String {
    val min = ms / 60_000
    return if (min >= 60) "${min / 60} h ${min % 60} min" else "$min min"
}

/** Today's screen time: the managed child's (parent) or this phone's, with a per-app list. */
@Composable
fun ReportsContent() {
    val vm = viewModel<ReportsViewModel>()
    val hasPermission by vm.hasPermission.collectAsState()
    val remote by vm.remote.collectAsState()
    val usage by vm.usage.collectAsState()
    val totalMs by vm.totalMs.collectAsState()
    val updatedAt by vm.updatedAt.collectAsState()
    val context = LocalContext.current

    LaunchedEffect(Unit) { vm.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Reports") },
                actions = { IconButton(onClick = { vm.refresh() }) { Icon(Icons.Filled.Refresh, "Refresh", tint = Color.White) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = brandPrimary, titleContentColor = Color.White)
            )
        }
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            item { Spacer(Modifier.height(12.dp)) }
            if (!hasPermission) item {
                Card(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(UI.Radius),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Text("Usage access is needed to show screen time on this phone.", style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = {
                            runCatching { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        }) { Text("Allow usage access") }
                    }
                }
            }
            item {
                Card(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(UI.Radius),
                    colors = UI.cardColors(), elevation = UI.cardElevation()
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Screen time today", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(formatDuration(totalMs), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = brandPrimary)
                        Text(
                            if (remote) "Child's phone · " + updatedAt.ifBlank { "not reported yet" } else "This phone",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            items(usage, key = { it.packageName }) { u ->
                Card(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp), shape = RoundedCornerShape(UI.Radius),
                    colors = UI.cardColors(), elevation = UI.cardElevation()
                ) {
                    Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        AppIcon(context, u.packageName, Modifier.size(36.dp), contentDescription = null)
                        Spacer(Modifier.width(10.dp))
                        Text(u.label, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(formatDuration(u.totalTimeMs), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            if (usage.isEmpty() && hasPermission) item { Text("No app use recorded today.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
