/*
 * Loads today's per-app usage for a reports screen and exposes it as read-only state flows.
 * refresh reads the stored settings to pick a source. With role "parent" and a non-blank family
 * code, it fetches another device's usage from the server on the IO dispatcher. Otherwise it reads
 * local usage, but only after the usage-access check passes.
 */
package com.dorrabex.app.ui.reports

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.UsageRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.domain.UsageItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class ReportsViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = UsageRepository(app)
    private val settings = SettingsRepository(app)

    /**
     * Stays false until refresh runs, so the screen starts out assuming no access.
     */
    private val _hasPermission = MutableStateFlow(false)
    val hasPermission: StateFlow<Boolean> = _hasPermission.asStateFlow()

    // True while showing the managed child's usage fetched from the server
    private val _remote = MutableStateFlow(false)
    val remote: StateFlow<Boolean> = _remote.asStateFlow()

    private val _usage = MutableStateFlow<List<UsageItem>>(emptyList())
    val usage: StateFlow<List<UsageItem>> = _usage.asStateFlow()

    private val _totalMs = MutableStateFlow(0L)
    val totalMs: StateFlow<Long> = _totalMs.asStateFlow()

    private val _updatedAt = MutableStateFlow("")
    val updatedAt: StateFlow<String> = _updatedAt.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            val role = settings.role.first()
            val code = settings.familyCode.first()
            if (role == "parent" && code.isNotBlank()) {
                _remote.value = true
                // The server path needs no local usage access, so permission is reported as
                // granted.
                _hasPermission.value = true
                val child = withContext(Dispatchers.IO) {
                    WpApi.fetchChildUsage(code, settings.managedDeviceId.first())
                }
                val items = child.apps
                    .sortedByDescending { it.ms }
                    .map { UsageItem(it.packageName, it.label, null, it.ms) }
                _usage.value = items
                // Falls back to summing per-app times when the server total is zero or negative,
                // e.g. apps at 30000 and 15000 with a total of 0 give 45000.
                _totalMs.value = if (child.totalMs > 0) child.totalMs else child.apps.sumOf { it.ms }
                _updatedAt.value = child.updated
            } else {
                _remote.value = false
                val ok = repo.hasUsageAccess()
                _hasPermission.value = ok
                // Without access, usage, total and updatedAt keep their earlier values.
                if (ok) {
                    val list = repo.todayUsage()
                    _usage.value = list
                    _totalMs.value = list.sumOf { it.totalTimeMs }
                }
            }
        }
    }
}
