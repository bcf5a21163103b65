package com.dorrabex.app.ui.settings

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.ui.notifications.UI
import com.dorrabex.app.ui.theme.brandPrimary
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Opens contacts, and holds the local settings no other screen sets: child name, exit PIN, battery alert level. */
@Composable
fun SettingsScreen(onOpenContacts: () -> Unit) {
    val context = LocalContext.current
    // Remembered so recomposition reuses one repository instead of building a new one each time.
    val settings = remember { SettingsRepository(context) }
    val scope = rememberCoroutineScope()
    var childName by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // Starts empty, which fails batteryOk, so Save stays disabled until the stored threshold is
    // loaded.
    var battery by remember { mutableStateOf("") }

    // Runs once when the screen enters composition. It takes only the first stored value, so later
    // store changes never overwrite what the user is typing. The PIN is never loaded, so its field
    // always opens blank.
    LaunchedEffect(Unit) {
        childName = settings.childName.first()
        battery = settings.batteryThreshold.first().toString()
    }

    // The PIN is left blank (kept unchanged) unless 4-8 digits are typed; the threshold must be 1-100.
    val pinOk = pin.isEmpty() || (pin.length in 4..8 && pin.all { it.isDigit() })
    // Null for "", non-digits, or a number too large for an Int, such as "99999999999".
    val batteryValue = battery.toIntOrNull()
    // For example, "0" and "101" are rejected, while "1" and "100" are accepted.
    val batteryOk = batteryValue != null && batteryValue in 1..100

    Scaffold(
        topBar = { TopAppBar(title = { Text("Settings") }, colors = TopAppBarDefaults.topAppBarColors(containerColor = brandPrimary, titleContentColor = Color.White)) }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Card(Modifier.fillMaxWidth().clickable(onClick = onOpenContacts), shape = RoundedCornerShape(UI.Radius), colors = UI.cardColors(), elevation = UI.cardElevation()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Contacts, contentDescription = null, tint = brandPrimary)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Contacts", style = MaterialTheme.typography.titleSmall)
                        Text("Requests, trusted numbers and call screening", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                }
            }
            Spacer(Modifier.size(16.dp))
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(UI.Radius), colors = UI.cardColors(), elevation = UI.cardElevation()) {
                Column(Modifier.padding(16.dp)) {
                    Text("This phone", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.size(8.dp))
                    OutlinedTextField(childName, { childName = it }, label = { Text("Child's name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // A non-empty entry that is not 4-8 digits shows the error state. An empty
                    // field does not.
                    OutlinedTextField(
                        pin, { pin = it }, label = { Text("New exit PIN (4-8 digits)") }, singleLine = true, isError = !pinOk,
                        visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        battery, { battery = it }, label = { Text("Low-battery alert at (%)") }, singleLine = true, isError = !batteryOk,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.size(12.dp))
                    Button(
                        onClick = {
                            scope.launch {
                                // Trimmed before storing. A blank name is still saved, as an empty
                                // string.
                                settings.setChildName(childName.trim())
                                // An empty field leaves the stored PIN as it was.
                                if (pin.isNotEmpty()) settings.setParentPin(pin)
                                // Save is enabled only when batteryOk, which needs a non-null
                                // value, so the default is only a fallback here.
                                settings.setBatteryThreshold(batteryValue ?: SettingsRepository.DEFAULT_BATTERY_THRESHOLD)
                                // Cleared after saving so the typed PIN does not stay in the field
                                // or get written again on the next save.
                                pin = ""
                                // Shown after the three setter calls have returned inside the
                                // coroutine.
                                Toast.makeText(context, "Settings saved", Toast.LENGTH_SHORT).show()
                            }
                        },
                        enabled = pinOk && batteryOk, modifier = Modifier.fillMaxWidth(),
                    ) { Text("Save") }
                }
            }
        }
    }
}
