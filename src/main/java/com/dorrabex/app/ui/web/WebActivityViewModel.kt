/*
 * Turns the repositories' web event streams and DNS monitor, block and role settings into
 * StateFlows a screen can collect, and sends setting writes and event clearing through coroutines
 * in the view model's scope. Each flow collects upstream only while something subscribes, keeps
 * running five seconds after the last subscriber leaves, and shows a fixed default until the first
 * value arrives.
 */
package com.dorrabex.app.ui.web

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.local.WebEventEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class WebActivityViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AppRepository(app)
    private val settings = SettingsRepository(app)

    val events: StateFlow<List<WebEventEntity>> =
        repo.observeWebEvents()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val flaggedEvents: StateFlow<List<WebEventEntity>> =
        repo.observeFlaggedWebEvents()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val flaggedCount: StateFlow<Int> =
        repo.observeFlaggedCount()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val monitorEnabled: StateFlow<Boolean> =
        settings.dnsMonitorEnabled
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Blocking reads as on (true) until the stored setting arrives.
     */
    val blockEnabled: StateFlow<Boolean> =
        settings.dnsBlockEnabled
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /**
     * True only when the role equals "parent" exactly, and true as the default before the role
     * loads.
     */
    val isParent: StateFlow<Boolean> =
        settings.role
            .map { it == "parent" }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /**
     * The Job is returned so a caller can join it to wait for the write.
     */
    fun setMonitorEnabled(enabled: Boolean): Job = viewModelScope.launch {
        settings.setDnsMonitorEnabled(enabled)
    }

    fun setBlockEnabled(enabled: Boolean): Job = viewModelScope.launch {
        settings.setDnsBlockEnabled(enabled)
    }

    fun clear(): Job = viewModelScope.launch {
        repo.clearWebEvents()
    }

    /**
     * Filters whatever list is passed in, separately from the flaggedEvents flow.
     */
    fun flaggedOnly(events: List<WebEventEntity>): List<WebEventEntity> = events.filter { it.flagged }
}
