/*
 * Full-screen password gate shown before the rest of the app. The composable keeps the typed text
 * and an error flag in remembered state. On Unlock it hashes the entry with
 * SettingsRepository.hashPin and calls onUnlock only when the result equals lockHash. Otherwise it
 * marks the field wrong and leaves the caller's screen hidden.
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
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.ui.theme.brandPrimary

/**
 * The app lock set on "My Account": asks for the password before the app shows anything.
 * The typed password is checked against the stored hash only; a wrong one shows an error.
 */
@Composable
fun AppLockScreen(lockHash: String, onUnlock: () -> Unit) {
    // Held with remember, so the text survives recomposition but is lost once the screen leaves
    // the composition.
    var pass by remember { mutableStateOf("") }
    // Set by a failed Unlock and cleared by the field's change handler, so the error shows only
    // until the next keystroke.
    var wrong by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Lock, null, Modifier.size(56.dp), tint = brandPrimary)
        Spacer(Modifier.size(12.dp))
        Text("App locked", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.size(4.dp))
        Text("Enter your app lock password.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.size(16.dp))
        // After a wrong try the typed text is kept, and only the error flag changes. The field is
        // masked and stays on one line.
        OutlinedTextField(
            pass, { pass = it; wrong = false },
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            isError = wrong,
            supportingText = if (wrong) { { Text("Wrong password") } } else null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.size(12.dp))
        // Compares the two hashes as plain strings. The button stays disabled while the field is
        // empty, so an empty entry is never submitted from here.
        Button(
            onClick = { if (SettingsRepository.hashPin(pass) == lockHash) onUnlock() else wrong = true },
            enabled = pass.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Unlock") }
    }
}
