/*
 * Lets a parent choose whom the SOS button calls, which call-room mode it uses and the parent's
 * phone number, all kept in SettingsRepository. Target and mode are collected as flows, and each
 * radio row writes its value in a coroutine. So the checked row moves only when the store emits
 * the new value. The phone field is local state instead: it is seeded once from the store and
 * written back, trimmed, only when "Save number" is pressed. Section and Choice are the card and
 * radio-row pieces the three groups share.
 */
package com.dorrabex.app.ui.sos

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.ui.notifications.ParentBannerCard
import com.dorrabex.app.ui.notifications.UI
import com.dorrabex.app.ui.parent.BackButton
import com.dorrabex.app.ui.theme.brandPrimary
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Call modes as LauncherViewModel.reportSos reads them: only "voice" and "video" open a call room.
private val callModes = listOf(
    "last" to "Default: alert with the last known location",
    "voice" to "Voice call: open a voice call room and send its link",
    "video" to "Video call: open a video call room and send its link",
    "none" to "No call room: location alert only",
)

/** Who the SOS button calls, whether it opens a call room, and the parent's number. */
@Composable
fun SosPolicyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so that recomposition reuses one repository instead of building a new one each
    // time.
    val settings = remember { SettingsRepository(context) }
    val scope = rememberCoroutineScope()
    // Shows the parent target until the store's first value arrives; "last" plays the same part
    // for the mode below.
    val target by settings.sosCallTarget.collectAsState(initial = SettingsRepository.SOS_TARGET_PARENT)
    val mode by settings.sosCallMode.collectAsState(initial = "last")
    // Holds what is typed and is not bound to the stored number, so edits stay local until they
    // are saved.
    var phone by remember { mutableStateOf("") }
    // Reads the stored number once, when the screen enters composition; later changes to the store
    // do not refresh the field.
    LaunchedEffect(Unit) { phone = settings.parentPhone.first() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("SOS") },
                navigationIcon = { BackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = brandPrimary, titleContentColor = Color.White),
            )
        }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ParentBannerCard(Icons.Default.Sos, "When your child presses SOS, an alert with their location is sent and the number below is called.")
            Section("Call") {
                // Each choice only writes the setting; its radio becomes checked when target is
                // collected again from the store.
                Choice("Parent (the number below)", target == SettingsRepository.SOS_TARGET_PARENT) { scope.launch { settings.setSosCallTarget(SettingsRepository.SOS_TARGET_PARENT) } }
                Choice("Emergency services (${SettingsRepository.SOS_EMERGENCY_NUMBER})", target == SettingsRepository.SOS_TARGET_EMERGENCY) { scope.launch { settings.setSosCallTarget(SettingsRepository.SOS_TARGET_EMERGENCY) } }
            }
            Section("Call room") {
                // One row for each pair in callModes, checked when the stored mode equals its
                // value; a stored value that is not in the list leaves every row unchecked.
                callModes.forEach { (value, label) -> Choice(label, mode == value) { scope.launch { settings.setSosCallMode(value) } } }
            }
            Section("Parent phone") {
                OutlinedTextField(phone, { phone = it }, label = { Text("Phone number") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.size(8.dp))
                Button(onClick = {
                    scope.launch {
                        // Surrounding spaces are dropped before saving, so " 555 0100 " is stored
                        // as "555 0100".
                        settings.setParentPhone(phone.trim())
                        // Runs after the write has returned, so the toast confirms a completed
                        // save.
                        Toast.makeText(context, "Parent phone saved", Toast.LENGTH_SHORT).show()
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Save number") }
            }
        }
    }
}

/**
 * Titled card that wraps one group of settings, with the content placed under the title.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(bottom = 10.dp), shape = RoundedCornerShape(UI.Radius), colors = UI.cardColors(), elevation = UI.cardElevation()) {
        Column(Modifier.padding(14.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.size(4.dp))
            content()
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole row is the click target and carries the selected state; the radio gets onClick =
    // null so it does not take clicks of its own.
    Row(Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 8.dp))
    }
}
