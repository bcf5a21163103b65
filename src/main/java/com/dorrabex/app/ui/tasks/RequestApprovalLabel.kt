package com.dorrabex.app.ui.tasks

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the child's "done" button on a pending task.
@Composable
fun RequestApprovalLabel() {
    // Fixed English text, not read from string resources.
    Text("I finished this")
}
