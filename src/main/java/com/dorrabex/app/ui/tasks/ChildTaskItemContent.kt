/*
 * Shows a task's title, an optional detail line and a footer chosen by status, all inside one
 * padded column. Only a "pending" task gets a full-width button. Its click handler is built from
 * the view model and the task, so the view model is only passed through here.
 */
package com.dorrabex.app.ui.tasks

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorrabex.app.data.local.TaskEntity

// Card content for one task in the child's task list; the bottom row depends on the task status.
@Composable
fun ColumnScope.ChildTaskItemContent(task: TaskEntity, vm: TasksViewModel) {
    Column(Modifier.padding(16.dp)) {
        Text(task.title, style = MaterialTheme.typography.titleMedium)
        // A blank or whitespace-only detail is skipped, so no empty text line takes up space.
        if (task.detail.isNotBlank()) {
            Text(task.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(10.dp))
        // Status is matched as a plain string, and only "pending" and "submitted" are named. Any
        // other value, such as an unknown or misspelled one, shows the approved footer.
        when (task.status) {
            "pending" -> Button(onClick = RequestApprovalAction(vm, task), modifier = Modifier.fillMaxWidth()) {
                RequestApprovalLabel()
            }
            "submitted" -> Row(verticalAlignment = Alignment.CenterVertically) {
                // The null content description marks the icon as decorative, so the text beside it
                // carries the meaning.
                Icon(Icons.Filled.CheckCircle, null, tint = MaterialTheme.colorScheme.primary)
                // The two leading spaces make the gap after the icon, since the Row sets no
                // spacing.
                Text("  Waiting for parent to approve")
            }
            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CheckCircle, null, tint = MaterialTheme.colorScheme.primary)
                Text("  Approved \u2014 nice work!")
            }
        }
    }
}
