/*
 * Draws a lazy-list header: a card that explains block-all mode, with a switch bound to the shared
 * blockAll state, followed by the heading for the allowed apps. The switch reads blockAll.value
 * during composition, so a change to that state redraws it, and its changes go through a
 * remembered BlockAllToggle.
 */
package com.dorrabex.app.ui.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Block-all toggle card and the heading above the app list.
internal class AppsAllowedItemContent(
    private val blockAll: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {

            Spacer(Modifier.size(12.dp))
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 gives the text column all the width the switch leaves, so the
                    // switch stays at the row's end at its natural size.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("Block all notifications by default", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "When on, your child gets NO app notifications except the apps you allow below. We never read notification content — blocked ones are simply hidden.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // remember with no keys builds the BlockAllToggle once and passes Switch the
                    // same callback object on every recomposition.
                    Switch(checked = blockAll.value, onCheckedChange = remember { BlockAllToggle(blockAll) })
                }
            }
            // A 12 dp gap separates the card from the heading, and the 4 dp gap after it leaves
            // less space below the heading than above it.
            Spacer(Modifier.size(12.dp))
            Text("Apps allowed to notify", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.size(4.dp))
    }
}
