/*
 * Shows the apps managed through AppsViewModel as a list of cards, each with a block switch, below
 * a banner and a Play Store card. Four StateFlows from the view model drive the whole screen:
 * apps, loading, remote and the grant message. User actions go straight to the view model through
 * toggleBlock and grantPlayStore. The screen changes only when those flows emit new values, so no
 * list or switch state is kept here.
 */
package com.dorrabex.app.ui.apps

import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Shop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorrabex.app.ui.notifications.AppIcon
import com.dorrabex.app.ui.notifications.ParentBannerCard
import com.dorrabex.app.ui.notifications.UI
import com.dorrabex.app.ui.theme.brandPrimary

/** App list with a block switch per app, plus the Play Store grant for the child's device. */
@Composable
fun AppsContent() {
    // viewModel scopes the instance to the nearest ViewModelStoreOwner, so its state survives
    // recomposition and configuration changes.
    val vm = viewModel<AppsViewModel>()
    // collectAsState without an initial value means each of these is a StateFlow, and its current
    // value is shown on the first frame.
    val apps by vm.apps.collectAsState()
    val loading by vm.loading.collectAsState()
    val remote by vm.remote.collectAsState()
    val grantMsg by vm.playStoreGrantMsg.collectAsState()
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Apps") },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = brandPrimary, titleContentColor = Color.White)
            )
        }
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            // remote picks the banner text: true names the child's phone as where block rules go,
            // and false says the list shows this phone's own apps.
            item {
                Spacer(Modifier.height(12.dp))
                ParentBannerCard(
                    Icons.Filled.Apps,
                    if (remote) "Your child's apps. Blocking an app sends the rule to the child's phone."
                    else "Apps on this phone. Pair a child device to manage its apps remotely."
                )
            }
            // The Play Store card sits outside the loading check, so it can be used while the app
            // list is still loading.
            item {
                Card(
                    Modifier.fillMaxWidth().padding(vertical = 10.dp), shape = RoundedCornerShape(UI.Radius),
                    colors = UI.cardColors(), elevation = UI.cardElevation()
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Shop, null, tint = brandPrimary)
                            Spacer(Modifier.width(8.dp))
                            Text("Play Store", style = MaterialTheme.typography.titleMedium)
                        }
                        Text(
                            "Let your child install an app: the Play Store opens on their phone for 5 minutes.",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.height(8.dp))
                        // Each tap calls grantPlayStore again. The message below shows whatever
                        // playStoreGrantMsg holds and disappears only when that value turns null.
                        Button(onClick = { vm.grantPlayStore() }, modifier = Modifier.fillMaxWidth()) { Text("Unlock Play Store") }
                        grantMsg?.let { Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp)) }
                    }
                }
            }
            // While loading, a single spinner replaces both the rows and the empty message.
            if (loading) {
                item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
            } else {
                // Rows are keyed by packageName, which must be unique within apps, since
                // LazyColumn throws on a repeated key.
                items(apps, key = { it.packageName }) { app ->
                    Card(
                        Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(UI.Radius),
                        colors = UI.cardColors(), elevation = UI.cardElevation()
                    ) {
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            AppIcon(context, app.packageName, Modifier.size(40.dp), contentDescription = null)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(app.label, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(
                                    if (app.blocked) "Blocked" else "Allowed", style = MaterialTheme.typography.bodySmall,
                                    color = if (app.blocked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // The switch is controlled: checked always reflects app.blocked, and
                            // the new value passed to onCheckedChange is ignored. It therefore
                            // moves only when apps emits an entry with a changed blocked flag.
                            Switch(
                                checked = app.blocked, onCheckedChange = { vm.toggleBlock(app) },
                                modifier = Modifier.semantics { contentDescription = "Block ${app.label}" }
                            )
                        }
                    }
                }
                // Shown only when loading is false and apps is empty; the banner and the Play
                // Store card still appear above it.
                if (apps.isEmpty()) item { Text("No apps found.", Modifier.padding(8.dp)) }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
