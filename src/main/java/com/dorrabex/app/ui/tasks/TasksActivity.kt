/*
 * Hosts the tasks screen: on creation it renders TasksScreen inside the app theme.
 */
package com.dorrabex.app.ui.tasks

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dorrabex.app.ui.theme.DorraBexTheme

// ─────────────────────────────────────────────────────────────────────────────
// TasksActivity — tasks screen
// ─────────────────────────────────────────────────────────────────────────────
class TasksActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so the window already lets content draw behind the system
        // bars when the first composition runs.
        enableEdgeToEdge()
        setContent { DorraBexTheme { TasksScreen() } }
    }
}
