package com.dorrabex.app.ui.contacts

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhoneDisabled
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.ui.notifications.SwitchSettingCard
import com.dorrabex.app.ui.notifications.UI
import com.dorrabex.app.ui.parent.BackButton
import com.dorrabex.app.ui.theme.brandPrimary

/** Parent: contact requests, call screening, dialer switch, trusted contacts. Child: ask for a contact. */
@Composable
fun ContactsScreen(onBack: () -> Unit) {
    val vm = viewModel<ContactsViewModel>()
    val context = LocalContext.current
    val role by vm.role.collectAsState()
    val family by vm.familyContacts.collectAsState()
    val message by vm.message.collectAsState()

    // Each message is shown once, then cleared so a recomposition does not repeat it.
    LaunchedEffect(message) {
        message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); vm.clearMessage() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Contacts") },
                navigationIcon = { BackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = brandPrimary, titleContentColor = Color.White),
            )
        }
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            item { Spacer(Modifier.size(12.dp)) }
            if (role == SettingsRepository.ROLE_PARENT) parentItems(vm, family) else childItems(vm, family)
            item { Spacer(Modifier.size(24.dp)) }
        }
    }
}

private fun LazyListScope.parentItems(vm: ContactsViewModel, family: List<WpApi.ContactRow>) {
    val pending = family.filter { it.status == "pending" }
    item { ContactRequestsHeader(pending); Spacer(Modifier.size(8.dp)) }
    items(family, key = { "f${it.id}" }) { c ->
        ContactCard(c.name, "${c.number} · ${c.status}") {
            if (c.status != "approved") Button(onClick = ApproveContactAction(vm, c)) { Text("Approve") }
            if (c.status != "blocked") OutlinedButton(onClick = BlockContactAction(vm, c), modifier = Modifier.padding(start = 6.dp)) { Text("Block") }
        }
    }
    item {
        val context = LocalContext.current
        val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
        Spacer(Modifier.size(8.dp))
        CallScreeningCard(screeningOn = vm.screeningEnabled.collectAsState(), vm = vm, context = context, roleLauncher = roleLauncher)
        Spacer(Modifier.size(10.dp))
    }
    item {
        val dialerOff by vm.dialerDisabled.collectAsState()
        SwitchSettingCard("Disable the phone app", "The child's dialer stays hidden; calls go through the approved contacts only.", dialerOff, vm::setDialerDisabled, Icons.Default.PhoneDisabled)
    }
    item { Text("Trusted contacts on this phone", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 8.dp)) }
    item {
        val contacts by vm.contacts.collectAsState()
        contacts.forEach { c ->
            ContactCard(c.name, c.number) {
                IconButton(onClick = { vm.deleteContact(c) }) { Icon(Icons.Default.Delete, contentDescription = "Delete ${c.name}") }
            }
        }
    }
    item {
        val name = remember { mutableStateOf("") }
        val number = remember { mutableStateOf("") }
        ContactForm(name, number, ParentContactsNameChanged(name), ParentContactsNumberChanged(number), "Add contact") {
            vm.addContact(name.value.trim(), number.value.trim()); name.value = ""; number.value = ""
        }
    }
}

private fun LazyListScope.childItems(vm: ContactsViewModel, family: List<WpApi.ContactRow>) {
    item {
        Text("Ask your parent to add a contact", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.size(8.dp))
        val name = remember { mutableStateOf("") }
        val number = remember { mutableStateOf("") }
        ContactForm(name, number, { name.value = it }, { number.value = it }, "Ask parent") {
            vm.requestContact(name.value, number.value); name.value = ""; number.value = ""
        }
        Text("Approved contacts", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 8.dp))
    }
    items(family.filter { it.status == "approved" }, key = { "a${it.id}" }) { c -> ContactCard(c.name, c.number) {} }
}

@Composable
private fun ContactCard(title: String, subtitle: String, actions: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(bottom = 8.dp), shape = RoundedCornerShape(UI.Radius), colors = UI.cardColors(), elevation = UI.cardElevation()) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            actions()
        }
    }
}

@Composable
private fun ContactForm(
    name: MutableState<String>,
    number: MutableState<String>,
    onName: (String) -> Unit,
    onNumber: (String) -> Unit,
    submitLabel: String,
    onSubmit: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(bottom = 8.dp), shape = RoundedCornerShape(UI.Radius), colors = UI.cardColors(), elevation = UI.cardElevation()) {
        Column(Modifier.padding(14.dp)) {
            OutlinedTextField(name.value, onName, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(number.value, onNumber, label = { Text("Phone number") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.size(8.dp))
            Button(onClick = onSubmit, enabled = name.value.isNotBlank() && number.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text(submitLabel) }
        }
    }
}
