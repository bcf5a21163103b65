/*
 * Shows the trial offer and hands the start action to the caller through onStart. The only state
 * kept here is whether the button was tapped, which disables it. What the start does and which
 * screen follows are decided by whatever passes onStart.
 */
package com.dorrabex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorrabex.app.ui.theme.brandPrimary

/**
 * First screen of a new install: what the free trial gives and one button to start it.
 * The button turns itself off after a tap, so registration is not started twice.
 */
@Composable
fun TrialWelcomeScreen(onStart: () -> Unit) {
    // Held with remember, not rememberSaveable, so it resets to false if the screen leaves
    // composition or the activity is recreated, for example on rotation. The button is then
    // enabled again.
    var started by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Shield, null, Modifier.size(72.dp), tint = brandPrimary)
        Spacer(Modifier.size(16.dp))
        Text("Welcome", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.size(8.dp))
        Text(
            "Keep your family safe: app blocking, schedules, screen-time limits, location and more. " +
                "Try every feature free during your trial.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.size(24.dp))
        // started is set before onStart runs, so the button stays off even if onStart throws or
        // returns without leaving the screen. Nothing here sets it back to false.
        Button(
            onClick = { started = true; onStart() },
            enabled = !started,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Start free trial") }
    }
}
