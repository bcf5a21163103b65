/*
 * Shows the recorded web visits together with the monitor and block switches. Four flows from
 * WebActivityViewModel feed it: the events, the flagged count and the two switch states. The
 * switches and Clear call straight back into the view model, and the screen redraws when the flows
 * emit. Everything sits in one LazyColumn: a banner with the flagged count, the two switch cards,
 * then one card per event keyed by its id. Flagged events are drawn on the error container colour.
 */
package com.dorrabex.app.ui.web

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorrabex.app.ui.notifications.ParentBannerCard
import com.dorrabex.app.ui.notifications.SwitchSettingCard
import com.dorrabex.app.ui.notifications.UI
import com.dorrabex.app.ui.theme.brandPrimary

/** Visited sites with flagged ones highlighted, the monitor/block switches and a clear action. */
@Composable
fun WebContent() {
    val vm = viewModel<WebActivityViewModel>()
    val events by vm.events.collectAsState()
    val flaggedCount by vm.flaggedCount.collectAsState()
    val monitor by vm.monitorEnabled.collectAsState()
    val block by vm.blockEnabled.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Web activity") },
                actions = { TextButton(onClick = { vm.clear() }, enabled = events.isNotEmpty()) { Text("Clear", color = Color.White) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = brandPrimary, titleContentColor = Color.White)
            )
        }
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            item {
                Spacer(Modifier.height(12.dp))
                ParentBannerCard(
                    Icons.Filled.Flag,
                    if (flaggedCount == 0) "No flagged sites." else "$flaggedCount flagged site visit${if (flaggedCount == 1) "" else "s"}."
                )
            }
            item {
                // The switch hands its new checked state to the view model; the card changes when
                // monitorEnabled emits that state back.
                SwitchSettingCard("Monitor web activity", "Record the sites visited on this phone.", monitor, { vm.setMonitorEnabled(it) }, Icons.Filled.Visibility)
            }
            item {
                SwitchSettingCard("Block flagged sites", "Stop adult and unsafe sites from loading.", block, { vm.setBlockEnabled(it) }, Icons.Filled.Block)
            }
            // The note sits below the switches, which stay usable while the list is empty.
            if (events.isEmpty()) item { Text("No web activity recorded.", Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Keyed by event id, so each card keeps its identity when events are added or cleared.
            items(events, key = { it.id }) { ev ->
                Card(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp), shape = RoundedCornerShape(UI.Radius),
                    colors = if (ev.flagged) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer) else UI.cardColors(),
                    elevation = UI.cardElevation()
                ) {
                    Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The icon repeats the flagged state that the card colour already shows,
                        // so it has no content description.
                        Icon(
                            if (ev.flagged) Icons.Filled.Flag else Icons.Filled.Language, null,
                            tint = if (ev.flagged) MaterialTheme.colorScheme.error else brandPrimary
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // Long domains are cut to one line with an ellipsis.
                            Text(ev.domain, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // createdAt is read as epoch milliseconds and shown relative to now.
                            // It is followed by the app package when known and by "blocked" when
                            // the visit was stopped, e.g. "5 minutes ago · blocked".
                            Text(
                                DateUtils.getRelativeTimeSpanString(ev.createdAt).toString() +
                                    (if (ev.appPackage.isNotBlank()) " · ${ev.appPackage}" else "") +
                                    (if (ev.blocked) " · blocked" else ""),
                                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
            // Bottom space so that the last card does not sit flush with the screen edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
