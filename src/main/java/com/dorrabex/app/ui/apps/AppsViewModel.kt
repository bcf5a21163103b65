/*
 * Backs the apps screen: it exposes the app list, a loading flag, a remote flag and a Play Store
 * grant message as state flows. A parent with a non-blank family code sees the paired child's apps
 * and block rules fetched from the server, and anyone else sees this device's installed apps with
 * locally stored block flags. The remote flag records which source filled the list, and toggling a
 * block later uses it to pick between pushing rules to the server and saving locally.
 */
package com.dorrabex.app.ui.apps

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.domain.InstalledApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class AppsViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AppRepository(app)
    private val settings = SettingsRepository(app)
    private val _apps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val apps: StateFlow<List<InstalledApp>> = _apps.asStateFlow()
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /**
     * True only while the list came from the server, so toggleBlock relies on refresh having run
     * first.
     */
    private val _remote = MutableStateFlow(false)
    val remote: StateFlow<Boolean> = _remote.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _loading.value = true
            val role = settings.role.first()
            val code = settings.familyCode.first()
            val mgd = settings.managedDeviceId.first()
            // If the server returns no child apps, this branch falls through to the local list
            // instead of showing an empty screen.
            if (role == "parent" && code.isNotBlank()) {
                // Pull the CHILD's real installed app list + block rules from the server.
                val childApps = withContext(Dispatchers.IO) { WpApi.fetchChildApps(code, mgd) }
                val rules = withContext(Dispatchers.IO) { WpApi.pullRules(code, mgd) }
                // Only rules marked blocked count, so an app is flagged only if its package name
                // appears in one of those rules.
                val blocked = rules.rules.filter { it.blocked }.map { it.packageName }.toSet()
                if (childApps.isNotEmpty()) {
                    _remote.value = true
                    _apps.value = childApps.map {
                        InstalledApp(it.packageName, it.label, null, it.system, blocked.contains(it.packageName))
                    }
                    _loading.value = false
                    return@launch
                }
            }
            // Child role (or fallback): show this device's own apps.
            _remote.value = false
            // Reached for non-parent roles, for a blank family code and as the fallback above.
            val installed = repo.loadInstalledApps()
            val blockedLocal = repo.blockedPackages()
            _apps.value = installed.map { it.copy(blocked = blockedLocal.contains(it.packageName)) }
            _loading.value = false
        }
    }

    /** Unlocks the Play Store on the child's device for the given number of minutes. */
    fun grantPlayStore(minutes: Int = 5) {
        viewModelScope.launch {
            val code = settings.familyCode.first()
            // With no family code, the method sets a message and makes no network call.
            if (code.isBlank()) { _playStoreGrantMsg.value = "Pair a child device first."; return@launch }
            val ok = withContext(Dispatchers.IO) {
                // runCatching turns any thrown error into false, so a failed call and a false
                // result show the same retry message.
                runCatching { WpApi.grantPlayStore(code, minutes, settings.managedDeviceId.first()) }.getOrDefault(false)
            }
            _playStoreGrantMsg.value = if (ok) "Play Store unlocked for $minutes minutes on the child's device." else "Couldn't reach the server. Try again."
        }
    }
    /**
     * Null until the first grant attempt, then holds the latest result message.
     */
    private val _playStoreGrantMsg = MutableStateFlow<String?>(null)
    val playStoreGrantMsg: StateFlow<String?> = _playStoreGrantMsg.asStateFlow()

    fun toggleBlock(appItem: InstalledApp) {
        val newVal = !appItem.blocked
        // The list is updated at once, before the coroutine below saves the change.
        _apps.value = _apps.value.map { if (it.packageName == appItem.packageName) it.copy(blocked = newVal) else it }
        viewModelScope.launch {
            val role = settings.role.first()
            val code = settings.familyCode.first()
            if (role == "parent" && code.isNotBlank() && _remote.value) {
                // push current block set to the server for the child device
                val rules = _apps.value.filter { it.blocked }.map {
                    WpApi.RuleRow(it.packageName, it.label, true, false)
                }
                withContext(Dispatchers.IO) { WpApi.pushRules(code, rules, settings.managedDeviceId.first()) }
            } else {
                repo.setBlocked(appItem.packageName, appItem.label, newVal)
            }
        }
    }
}
