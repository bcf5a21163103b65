/*
 * Draws a full-width card with a title, a note on call screening and a switch whose position
 * follows screeningOn. Toggles go to ScreeningSwitchListener together with the view model, context
 * and role launcher, so the effect of a toggle is defined there and the card itself only reads
 * state.
 */
package com.dorrabex.app.ui.contacts

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CallScreeningCard(
    screeningOn: State<Boolean>,
    vm: ContactsViewModel,
    context: Context,
    roleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
        Card(Modifier.fillMaxWidth()) {
          Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Weight 1 gives the text column all the width the switch leaves, so long text wraps
            // instead of pushing the switch off the row.
            Column(modifier = Modifier.weight(1f)) {
              Text("Block unknown callers", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
              Spacer(Modifier.size(4.dp))
              Text(
                "Only approved numbers can call the child. All other incoming calls are silently rejected.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
              )
            }
            // Reading screeningOn.value here subscribes this composable, so it recomposes whenever
            // that state changes.
            Switch(checked = screeningOn.value, onCheckedChange = ScreeningSwitchListener(vm, context, roleLauncher))
          }
        }
}
