/*
 * Lists stored alerts from AppRepository and lets the user mark them all read or clear them. Both
 * the list and the unread count come from repository flows collected as Compose state. The two
 * top-bar actions only call repository methods and never edit the list directly, so every visible
 * change arrives through the next flow emission. Rows appear only when at least one alert is
 * present; otherwise a centered placeholder is shown.
 */
package com.dorrabex.app.ui.alerts

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.DoneAll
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.ui.notifications.UI
import com.dorrabex.app.ui.parent.BackButton
import com.dorrabex.app.ui.theme.brandPrimary
import kotlinx.coroutines.launch

/** Alerts kept on this phone, newest first; unread ones are tinted and bold until marked read. */
@Composable
fun AlertsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one AppRepository for as long as this screen stays in composition, instead of
    // building a new one on every recomposition.
    val repo = remember { AppRepository(context) }
    val scope = rememberCoroutineScope()
    // Until the first emission the list is empty and the count is 0, so the placeholder and the
    // plain title can show briefly before stored alerts appear.
    val alerts by repo.observeAlerts().collectAsState(initial = emptyList())
    val unread by repo.observeUnreadAlertCount().collectAsState(initial = 0)

    // The title carries the count only when it is positive: 3 unread gives "Alerts (3 new)" and 0
    // gives "Alerts".
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (unread > 0) "Alerts ($unread new)" else "Alerts") },
                navigationIcon = { BackButton(onBack) },
                actions = {
                    IconButton(onClick = { scope.launch { repo.markAlertsRead() } }, enabled = unread > 0) {
                        // Mark-all-read is enabled only while unread > 0. It and clear both launch
                        // on rememberCoroutineScope, which is cancelled when this screen leaves
                        // composition.
                        Icon(Icons.Default.DoneAll, contentDescription = "Mark all read", tint = Color.White)
                    }
                    IconButton(onClick = { scope.launch { repo.clearAlerts() } }, enabled = alerts.isNotEmpty()) {
                        // Clearing is enabled whenever any alert is listed, read or not.
                        Icon(Icons.Default.DeleteSweep, contentDescription = "Clear alerts", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = brandPrimary, titleContentColor = Color.White),
            )
        }
    ) { pad ->
        if (alerts.isEmpty()) {
            Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("No alerts yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
                item { Spacer(Modifier.size(12.dp)) }
                // Keying rows by id keeps each row's identity when new alerts appear at the top.
                // Ids must be unique, since LazyColumn throws on a repeated key.
                items(alerts, key = { it.id }) { a ->
                    val colors = if (a.read) UI.cardColors() else CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                    Card(Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(UI.Radius), colors = colors, elevation = UI.cardElevation()) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                            // The unread dot is a Spacer drawn as an 8 dp circle. Because padding
                            // comes before size and background, the spacing sits above and to the
                            // right of the dot, outside its drawn area.
                            if (!a.read) Spacer(Modifier.padding(top = 6.dp, end = 10.dp).size(8.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
                            Column(Modifier.weight(1f)) {
                                Text(a.title, style = MaterialTheme.typography.bodyLarge, fontWeight = if (a.read) FontWeight.Normal else FontWeight.Bold)
                                if (a.detail.isNotBlank()) Text(a.detail, style = MaterialTheme.typography.bodyMedium)
                                // The relative time is computed once per composition against the
                                // current clock, so it does not advance while the row stays
                                // unchanged. At minute resolution, an alert 150 000 ms old counts
                                // as 2 minutes.
                                Text(
                                    DateUtils.getRelativeTimeSpanString(a.createdAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString(),
                                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
