/*
 * Sets up a new install's role and family code. newFamilyCode draws parent codes from
 * CODE_ALPHABET with one shared SecureRandom, normalizeFamilyCode turns typed text into the stored
 * form or null, and RoleScreen wires both into two RoleCard panels. The screen keeps only two
 * mutable states, the raw field text and a busy flag. normalized is derived from the text on every
 * recomposition and drives the field's error state and the Pair button. Each button writes to
 * SettingsRepository inside one coroutine on the passed scope and navigates last.
 */
package com.dorrabex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.ui.theme.brandPrimary
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Letters and digits of a family code; 0/O and 1/I are left out so a code reads back unambiguously. */
private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
/**
 * One generator serves every call to newFamilyCode. CODE_ALPHABET has 32 characters, so each of
 * the 8 positions is one of 32 equally likely choices, which gives 32^8 = 2^40 possible codes.
 */
private val codeRandom = SecureRandom()

/** A fresh random family code: 8 uppercase letters and digits. */
internal fun newFamilyCode(): String = String(CharArray(8) { CODE_ALPHABET[codeRandom.nextInt(CODE_ALPHABET.length)] })

/** A typed family code as stored: trimmed and upper-cased; null unless it is 6 to 8 letters or digits. */
internal fun normalizeFamilyCode(typed: String): String? =
    typed.trim().uppercase().takeIf { it.matches(Regex("[A-Z0-9]{6,8}")) }

/**
 * Role choice on a new install. A parent gets a new family code and lands on the family home;
 * a child phone is paired with the code shown on the parent's phone and goes to its setup
 * checklist. Either way "role" leaves the back stack. [scope] runs on the main thread and outlives
 * this screen (the activity's scope).
 */
@Composable
fun RoleScreen(scope: CoroutineScope, nav: NavHostController, settings: SettingsRepository) {
    var code by remember { mutableStateOf("") }
    // Either button sets busy to true and nothing on this screen sets it back, so once a write has
    // started neither button can start another.
    var busy by remember { mutableStateOf(false) }
    // Recomputed on each recomposition from code: " ab12cd " gives "AB12CD", while "abc12" (5
    // characters) and "AB-123" (hyphen) give null.
    val normalized = normalizeFamilyCode(code)

    // verticalScroll keeps both cards reachable when the field, its supporting text and the
    // keyboard need more height than the screen has.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        Text("Who uses this phone?", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.size(4.dp))
        Text(
            "Choose once; the phone is set up for that role.",
            style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.size(16.dp))

        RoleCard(Icons.Filled.FamilyRestroom, "Parent", "Manage your children's phones from here.") {
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // The role is written first, then the code, then navigation, all inside
                        // one coroutine, so the route change is requested only after both settings
                        // calls have returned.
                        settings.setRole(SettingsRepository.ROLE_PARENT)
                        settings.setFamilyCode(newFamilyCode())
                        nav.navigate("home", RolePopUp)
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text("I'm a parent") }
        }
        Spacer(Modifier.size(12.dp))

        RoleCard(Icons.Filled.ChildCare, "Child", "Enter the family code shown on the parent's phone.") {
            Text("This is my child's phone", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.size(8.dp))
            // The field is flagged only when it holds non-blank text that fails normalization, so
            // an empty field is never shown as an error. "AB1" is flagged and "ab12cd" is not.
            OutlinedTextField(
                code, { code = it },
                label = { Text("Family code") },
                isError = code.isNotBlank() && normalized == null,
                supportingText = if (code.isNotBlank() && normalized == null) {
                    { Text("6 to 8 letters or digits") }
                } else null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.size(8.dp))
            // onClick reads normalized from the composition that built it. The early return keeps
            // paired non-null for setPaired, even though the button is already disabled when
            // normalized is null.
            OutlinedButton(
                onClick = {
                    val paired = normalized ?: return@OutlinedButton
                    busy = true
                    scope.launch {
                        // The stored value is the normalized form, so typing " ab12cd" pairs with
                        // "AB12CD".
                        settings.setPaired(paired)
                        nav.navigate("child_setup", RolePopUp)
                    }
                },
                enabled = !busy && normalized != null,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Pair") }
        }
    }
}

/**
 * Shared card layout for both roles: an icon and title row, a muted description, then the caller's
 * controls in content. The icon has no content description because the title beside it names the
 * card.
 */
@Composable
private fun RoleCard(icon: ImageVector, title: String, text: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, Modifier.size(22.dp), tint = brandPrimary)
                Spacer(Modifier.size(8.dp))
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.size(4.dp))
            Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.size(12.dp))
            content()
        }
    }
}
