/*
 * Shows the task list for the stored role: a parent gets an add-task card plus rows to approve and
 * delete, and any other role gets the child rows. The role comes from SettingsRepository, while
 * the tasks and the reward apps come from TasksViewModel. Every change is a view-model call, and
 * the list redraws when those flows emit. Until the role has been read, neither task rows nor the
 * empty note are drawn. AddTaskCard keeps its form in remembered local state and clears it after
 * each add.
 */
package com.dorrabex.app.ui.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.local.TaskEntity
import com.dorrabex.app.ui.notifications.UI
import com.dorrabex.app.ui.theme.brandPrimary

/** The parent dashboard's "tasks" route. */
@Composable
fun TasksContent() {
    // Reuses the shared screen, so this route shows whichever role is stored.
    TasksScreen()
}

/**
 * Tasks for either role: a parent adds, approves and deletes tasks; a child marks its tasks done.
 */
@Composable
fun TasksScreen() {
    val context = LocalContext.current
    val settings = remember { SettingsRepository(context) }
    // null until the stored role arrives, so neither view flashes before it is known.
    val role by settings.role.collectAsState(initial = null)
    // Scoped to the current ViewModel store owner, so AddTaskCard and the rows work on this same
    // instance.
    val vm = viewModel<TasksViewModel>()
    val tasks by vm.tasks.collectAsState()
    // Only the exact value "parent" gets the parent view; null and any other role take the child
    // path.
    val parent = role == "parent"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (parent) "Tasks" else "My tasks") },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = brandPrimary, titleContentColor = Color.White)
            )
        }
    ) { pad ->
        // Nothing is listed until the role is known.
        val shown = if (role == null) emptyList() else tasks
        // Key lookup over the shown list by task id; when it returns null for an index, the item
        // key below falls back to that index.
        val keyAt = TaskKeyAt({ it.id }, shown)
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            item { Spacer(Modifier.height(12.dp)) }
            // The form sits above the list, so tasks are listed under it.
            if (parent) item { AddTaskCard(vm) }
            // Shown only once the role is known, so an empty note does not flash while the role
            // loads.
            if (role != null && shown.isEmpty()) item { Text("No tasks yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Items are addressed by index into shown, so the key and content-type lookups must be
            // built over that same list.
            items(
                count = shown.size,
                key = { keyAt(it) ?: it },
                contentType = TaskContentTypeAt(DefaultTaskContentType, shown),
            ) { i ->
                val task = shown[i]
                Card(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(UI.Radius),
                    colors = UI.cardColors(), elevation = UI.cardElevation()
                ) {
                    // Each row picks its body by role inside the same card.
                    if (parent) ParentTaskItem(task, vm) else ChildTaskItemContent(task, vm)
                }
            }
        }
    }
}

@Composable
private fun AddTaskCard(vm: TasksViewModel) {
    // Apps offered as rewards; the menu lists one item for each entry.
    val apps by vm.apps.collectAsState()
    var title by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    // Package name of the chosen reward app; an empty string means no reward.
    var reward by remember { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    Card(
        Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(UI.Radius),
        colors = UI.cardColors(), elevation = UI.cardElevation()
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("New task", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(detail, { detail = it }, label = { Text("Details (optional)") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            // The Box anchors the dropdown to the button that opens it.
            Box {
                OutlinedButton(onClick = { menu = true }) {
                    // The label is looked up in the current app list; an empty reward and a
                    // package that is no longer listed both read as "none".
                    Text("Reward: " + (apps.firstOrNull { it.packageName == reward }?.label ?: "none"))
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Sets the reward back to the empty string, which means no reward, and closes
                    // the menu.
                    DropdownMenuItem(text = { Text("No reward") }, onClick = { reward = ""; menu = false })
                    apps.forEach { a ->
                        DropdownMenuItem(text = { Text(a.label) }, onClick = { reward = a.packageName; menu = false })
                    }
                }
            }
            Text(
                "Approving the task keeps the reward app usable during downtime.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            // Disabled while the title is blank, so "   " cannot be added. The fields are passed
            // as typed, then all three are cleared.
            Button(
                onClick = { vm.addTask(title, detail, reward); title = ""; detail = ""; reward = "" },
                enabled = title.isNotBlank(), modifier = Modifier.fillMaxWidth()
            ) { Text("Add task") }
        }
    }
}

@Composable
private fun ParentTaskItem(task: TaskEntity, vm: TasksViewModel) {
    // The text column takes all the width the delete icon leaves, which keeps the icon at the end
    // of the row.
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(task.title, style = MaterialTheme.typography.titleMedium)
            if (task.detail.isNotBlank()) Text(task.detail, style = MaterialTheme.typography.bodyMedium)
            // "submitted" and "approved" map to their own texts and any other status to "Not done
            // yet". A reward adds its package, e.g. "Approved · reward com.example.game".
            Text(
                when (task.status) {
                    "submitted" -> "Done — waiting for your approval"
                    "approved" -> "Approved"
                    else -> "Not done yet"
                } + if (task.rewardPackage.isNotBlank()) " · reward ${task.rewardPackage}" else "",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Approval is offered only for a submitted task.
            if (task.status == "submitted") {
                Button(onClick = { vm.approve(task) }, modifier = Modifier.padding(top = 6.dp)) { Text("Approve") }
            }
        }
        // Delete is offered in every status; the description names the task for screen readers.
        IconButton(onClick = { vm.delete(task) }) { Icon(Icons.Filled.Delete, "Delete ${task.title}") }
    }
}
