/*
 * Builds the parent-side account screen as one scrolling column: an app-lock card first, then a
 * fixed note about the free tier, then one card per hard-coded plan. The app-lock card collects
 * the stored lock hash and email from the settings repository as state, and writes new values back
 * from a coroutine. The lock counts as on only when the stored hash is non-blank. The plan cards
 * only display data: each one styles itself from its plan's current flag, and its button is always
 * disabled.
 */
package com.dorrabex.app.ui.parent

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.ui.theme.brandPrimary
import kotlinx.coroutines.launch

/**
 * "My Account": app-lock settings, the current plan and per-tier features.
 * Plan buttons are shown disabled.
 */
@Composable
fun MyAccountScreen(onBack: () -> Unit = {}) {
    // The list is rebuilt on every recomposition. Only Free has current set, so only that card
    // gets the highlighted colours and the "Current plan" label.
    val plans = listOf(
        Plan(
            name = "Free",
            price = "₹0",
            features = listOf(
                "Unlimited children",
                "App blocking & schedules",
                "Screen-time limits",
                "Location & geofencing",
                "Web & app monitoring",
                "Tamper-proof kiosk lockdown",
            ),
            current = true,
        ),
        Plan(
            name = "Premium",
            price = "₹199 / mo",
            features = listOf(
                "Everything in Free",
                "Cloud activity history (90 days)",
                "Detailed weekly reports by email",
                "Priority support",
            ),
            current = false,
        ),
        Plan(
            name = "Family+",
            price = "₹399 / mo",
            features = listOf(
                "Everything in Premium",
                "Up to 10 devices",
                "Advanced content filtering",
                "Multi-parent access",
            ),
            current = false,
        ),
    )

    // The Scaffold's inner padding is applied outside the scroll modifier, so the content stays
    // clear of the top bar. The 16dp padding is applied inside the scroll modifier, so it scrolls
    // with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("My Account") },
                navigationIcon = { BackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = brandPrimary, titleContentColor = Color.White
                )
            )
        }
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            AppLockCard()
            Spacer(Modifier.size(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                Text(
                    "You're on the Free plan, which never limits how many children, apps or schedules you can use.",
                    modifier = Modifier.padding(16.dp)
                )
            }
            Spacer(Modifier.size(16.dp))
            // A 12dp spacer follows every plan, including the last one, which leaves a gap at the
            // bottom of the scrolled content.
            plans.forEach { plan -> PlanCard(plan); Spacer(Modifier.size(12.dp)) }
        }
    }
}

@Composable
private fun PlanCard(plan: Plan) {
    // A single flag drives every colour choice below. The current plan uses surface and primary
    // colours, and any other plan uses muted onSurfaceVariant tones on a half-transparent
    // surfaceVariant.
    val highlight = plan.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (highlight) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    plan.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = if (highlight) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The weighted spacer takes up all the leftover row width, which pushes the price
                // to the right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    plan.price,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (highlight) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.size(8.dp))
            plan.features.forEach { f ->
                Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.CheckCircle, null,
                        Modifier.size(16.dp),
                        tint = if (highlight) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(f, style = MaterialTheme.typography.bodyMedium, color = if (highlight) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Spacer(Modifier.size(12.dp))
            // Both branches show a disabled button with an empty click handler, so the plan card
            // never reacts to a tap. Only the label differs.
            if (plan.current) {
                Button(onClick = { }, modifier = Modifier.fillMaxWidth(), enabled = false) { Text("Current plan") }
            } else {
                Button(onClick = { }, modifier = Modifier.fillMaxWidth(), enabled = false) { Text("Coming soon") }
            }
        }
    }
}

/**
 * Optional email+password lock for opening the Family Shield parent app itself
 * (layered on top of the phone's own lock) — separate from the child-side
 * kiosk exit PIN.
 */
@Composable
private fun AppLockCard() {
    val context = LocalContext.current
    // remember keeps one repository instance across recompositions of this card instead of
    // creating a new one each time.
    val settings = remember { SettingsRepository(context) }
    val scope = rememberCoroutineScope()
    // Until the first value arrives, lockHash is the empty initial value, so the card first draws
    // in its "off" state and switches once a stored hash is emitted.
    val lockHash = settings.appLockHash.collectAsState(initial = "").value
    val savedEmail = settings.appLockEmail.collectAsState(initial = "").value
    val enabled = lockHash.isNotBlank()

    // The field is keyed on the stored email, so whenever the stored email changes the local text
    // resets to it. Turning the lock off clears the stored email and therefore clears this field.
    var email by remember(savedEmail) { mutableStateOf(savedEmail) }
    // The password fields are not keyed, so they keep their text across recompositions until a
    // save or turn-off clears them.
    var pass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // While busy is true, both action buttons are disabled, so a second tap cannot start another
    // write before the current one finishes.
    var busy by remember { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Lock, null, Modifier.size(22.dp), tint = brandPrimary)
                Spacer(Modifier.size(8.dp))
                Text(
                    if (enabled) "App lock is ON" else "App lock is off",
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.size(4.dp))
            Text(
                "Require a password to open Family Shield on this phone. This is separate from your phone's lock and the child's exit PIN.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.size(12.dp))

            OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.size(8.dp))
            OutlinedTextField(pass, { pass = it }, label = { Text(if (enabled) "New password" else "Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.size(8.dp))
            OutlinedTextField(confirm, { confirm = it }, label = { Text("Confirm password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.size(12.dp))

            // Saving needs all of these: no write in progress, at least 4 characters, matching
            // entries and an "@" in the email. For example, "1234"/"1234" with "a@b" passes, while
            // "123"/"123" fails on length.
            val canSave = !busy && pass.length >= 4 && pass == confirm && email.contains("@")
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // The email is written before the hash. Because the ON state depends only
                        // on the hash, the stored email is already in place by the time the card
                        // flips to ON.
                        settings.setAppLockEmail(email)
                        // Only the output of hashPin is stored, never the typed password itself.
                        settings.setAppLockHash(SettingsRepository.hashPin(pass))
                        // enabled is the value from the composition that created this click
                        // handler. If the lock was already on, the message says the password was
                        // updated.
                        Toast.makeText(context, if (enabled) "Password updated." else "App lock enabled.", Toast.LENGTH_SHORT).show()
                        // These resets run only after both writes have returned. Clearing the two
                        // fields also makes canSave false again until a new password is typed.
                        busy = false; pass = ""; confirm = ""
                    }
                },
                enabled = canSave,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (enabled) "Save password" else "Create account & lock app") }

            // The turn-off button appears only while a non-blank hash is stored.
            if (enabled) {
                Spacer(Modifier.size(8.dp))
                OutlinedButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // Writing an empty hash is what turns the lock off, because enabled is
                            // derived only from the hash being non-blank. The card switches to off
                            // before the email is cleared.
                            settings.setAppLockHash("")
                            settings.setAppLockEmail("")
                            Toast.makeText(context, "App lock turned off.", Toast.LENGTH_SHORT).show()
                            busy = false; pass = ""; confirm = ""
                        }
                    },
                    enabled = !busy, modifier = Modifier.fillMaxWidth()
                ) { Text("Turn off app lock") }
            }
        }
    }
}

/**
 * Holds the display data for one plan card. price is shown exactly as written, and current decides
 * both the highlight and the button label.
 */
private data class Plan(
    val name: String,
    val price: String,
    val features: List<String>,
    val current: Boolean
)
