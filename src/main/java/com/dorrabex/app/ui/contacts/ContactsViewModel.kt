/*
 * Holds the state for a contacts screen by turning repository and settings flows into eagerly
 * shared StateFlows, each with a fixed starting value. It also polls a remote contact list tied to
 * the stored family code. Contact requests and decisions go through WpApi on the IO dispatcher,
 * then call refresh so familyContacts shows the server's latest list. Local contacts and the two
 * settings toggles are written through their repositories and reach the screen only through the
 * observed flows.
 */
package com.dorrabex.app.ui.contacts

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.data.local.ContactEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Contacts screen state: local contacts, settings flags and the family's approved-contacts list. */
class ContactsViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AppRepository(app)
    private val settings = SettingsRepository(app)

    val contacts: StateFlow<List<ContactEntity>> =
        repo.observeContacts().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val screeningEnabled: StateFlow<Boolean> =
        settings.callScreeningEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val role: StateFlow<String> =
        settings.role.stateIn(viewModelScope, SharingStarted.Eagerly, "none")
    /**
     * Starts as true, so the dialer counts as disabled until the stored setting emits.
     */
    val dialerDisabled: StateFlow<Boolean> =
        settings.dialerDisabled.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val parentPhone: StateFlow<String> =
        settings.parentPhone.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    // True while any task has the status "approved".
    val parentOnly: StateFlow<Boolean> =
        repo.observeTasks()
            .map { tasks -> tasks.any { it.status == "approved" } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // Approved contacts for the family, newest first.
    val familyContacts = MutableStateFlow<List<WpApi.ContactRow>>(emptyList())
    val message = MutableStateFlow<String?>(null)

    init {
        // Refresh the family contacts every 15 seconds.
        viewModelScope.launch {
            // The first refresh runs at once, before any delay, and the loop ends when
            // viewModelScope is cancelled.
            while (true) { refresh(); delay(15_000) }
        }
    }

    /**
     * Reads the family code once with first() instead of collecting it, fetches the rows, then
     * orders them by descending id; for example, ids 3, 7, 5 become 7, 5, 3.
     */
    suspend fun refresh() {
        val fam = settings.familyCode.first()
        // Without a family code nothing is fetched and familyContacts keeps its last value, which
        // is empty at start.
        if (fam.isBlank()) return
        val rows = withContext(Dispatchers.IO) {
            WpApi.listContacts(fam)
        }
        // Latest approved lives at the top.
        familyContacts.value = rows.sortedByDescending { it.id }
    }

    /** Ask the parent to approve a new contact, using the device's token. */
    fun requestContact(name: String, number: String) {
        if (name.isBlank() || number.isBlank()) return
        viewModelScope.launch {
            val token = settings.wpToken.first()
            if (token.isBlank()) {
                message.value = "Not connected yet. Try again in a moment."
                return@launch
            }
            val id = withContext(Dispatchers.IO) {
                WpApi.requestContact(
                    getApplication(), token, name.trim(), number.trim())
            }
            // A null id from WpApi.requestContact is treated as a failed send.
            message.value = if (id != null) {
                "Request sent to your parent for approval."
            } else {
                "Couldn't send the request. Check your connection."
            }
            // Runs after both success and failure, so the list is re-polled either way.
            refresh()
        }
    }

    /**
     * Sends the approve or reject verdict for the given id under the current family code, then
     * refreshes so the change shows without waiting for the next poll.
     */
    fun decide(id: Int, approve: Boolean) {
        viewModelScope.launch {
            val fam = settings.familyCode.first()
            withContext(Dispatchers.IO) {
                WpApi.decideContact(fam, id, approve)
            }
            refresh()
        }
    }

    // Adds a contact to the local store.
    fun addContact(name: String, number: String) {
        if (name.isBlank() || number.isBlank()) return
        // The new row reaches the screen through the contacts flow rather than being returned
        // here.
        viewModelScope.launch { repo.addContact(name, number) }
    }
    fun deleteContact(contact: ContactEntity) {
        viewModelScope.launch { repo.deleteContact(contact) }
    }

    fun setScreeningEnabled(enabled: Boolean) {
        viewModelScope.launch { settings.setCallScreeningEnabled(enabled) }
    }

    fun setDialerDisabled(disabled: Boolean) {
        viewModelScope.launch { settings.setDialerDisabled(disabled) }
    }

    /**
     * A null message means no status text is pending.
     */
    fun clearMessage() { message.value = null }
}
