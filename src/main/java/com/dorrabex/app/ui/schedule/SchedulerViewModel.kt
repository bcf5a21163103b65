/*
 * Backs a parental-control scheduling screen. Downtime schedules, the daily limit and the
 * auto-lock flag come from local stores as eagerly started state flows. The installed apps, the
 * bypass set and the streaming picks live in mutable flows this class owns. Schedule edits are
 * written locally first, and then the whole schedule list is pushed to the backend under the
 * family code. Streaming edits update local state and then push the full streaming config, which
 * is loaded once at construction and fetched only for the parent role with a non-blank family
 * code. Network failures are swallowed by runCatching.
 */
package com.dorrabex.app.ui.schedule

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.data.local.ScheduleEntity
import com.dorrabex.app.domain.InstalledApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

class SchedulerViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AppRepository(app)
    private val settings = SettingsRepository(app)

    /**
     * Eagerly starts collecting at construction, so readers see an empty list until the repository
     * first emits.
     */
    val schedules = repo.observeSchedules()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Reads 0 until the settings flow emits its first value.
     */
    val dailyLimitMinutes = settings.dailyLimitMinutes
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    private val _apps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val apps = _apps.asStateFlow()
    /**
     * Package names flipped by toggleBypass; filled from the repository in init.
     */
    private val _bypass = MutableStateFlow<Set<String>>(emptySet())
    val bypass = _bypass.asStateFlow()

    /** Known YouTube-class video/media apps the parent can hand to the streaming quota. */
    private val streamingCatalog = linkedMapOf(
        "com.google.android.youtube" to "YouTube",
        "com.google.android.apps.youtube.kids" to "YouTube Kids",
        "com.netflix.mediaclient" to "Netflix",
        "com.amazon.avod.thirdpartyclient" to "Prime Video",
        "in.startv.hotstar" to "Disney+ Hotstar",
        "com.disney.disneyplus" to "Disney+",
        "com.spotify.music" to "Spotify",
        "com.google.android.videos" to "Google TV / Movies",
        "tv.twitch.android.app" to "Twitch",
        "com.instagram.android" to "Instagram (Reels)",
        "com.zhiliaoapp.musically" to "TikTok",
        "com.jio.jioplay.tv" to "JioTV",
        "com.sonyliv" to "SonyLIV",
        "com.graymatrix.did" to "ZEE5"
    )
    /** streaming candidates (catalog + configured packages), apps installed on the child first — populated by loadStreaming */
    private val _streamingApps = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val streamingApps = _streamingApps.asStateFlow()
    /**
     * Replaced by the backend selection on load and flipped one package at a time by
     * toggleStreamingApp.
     */
    private val _streamingSelected = MutableStateFlow<Set<String>>(emptySet())
    val streamingSelected = _streamingSelected.asStateFlow()
    /**
     * Minutes; setStreamingQuota keeps it in 0..1440, but the value loaded from the backend is
     * taken as is.
     */
    private val _streamingQuota = MutableStateFlow(0)
    val streamingQuota = _streamingQuota.asStateFlow()

    /**
     * The app-list coroutine and loadStreaming run independently, so either may finish first.
     */
    init {
        viewModelScope.launch {
            _apps.value = repo.loadInstalledApps()
            _bypass.value = repo.bypassPackages()
        }
        loadStreaming()
    }

    fun setDailyLimit(minutes: Int) {
        viewModelScope.launch { settings.setDailyLimitMinutes(minutes) }
    }

    /** Load the streaming picks + quota. Parent: fetch the device-scoped config via the backend
     *  (and the child's installs). Otherwise only the catalog is listed. */
    private fun loadStreaming() {
        viewModelScope.launch {
            // first() reads each setting once, so later changes to role or code do not re-run this
            // load.
            val role = settings.role.first()
            val code = settings.familyCode.first()
            val catalog = streamingCatalog.toMutableMap()
            var installed: Set<String> = emptySet()
            if (role == "parent" && code.isNotBlank()) {
                val dev = settings.managedDeviceId.first()
                // A failed fetch gives an empty list, so no package is moved to the front.
                val childApps = withContext(Dispatchers.IO) { runCatching { WpApi.fetchChildApps(code, dev) }.getOrElse { emptyList() } }
                installed = childApps.map { it.packageName }.toSet()
                // A failed fetch gives null, and a response with ok false is ignored; both leave
                // quota 0 and nothing selected.
                withContext(Dispatchers.IO) { runCatching { WpApi.fetchStreamingConfig(code, dev) }.getOrNull() }?.let { cfg ->
                    if (cfg.ok) {
                        _streamingQuota.value = cfg.quotaMinutes
                        _streamingSelected.value = cfg.packages.map { it.packageName }.toSet()
                        // putIfAbsent keeps catalog labels for known packages and appends
                        // configured packages the catalog lacks.
                        cfg.packages.forEach { catalog.putIfAbsent(it.packageName, it.label) }
                    }
                }
            }
            // Installed packages sort first because true ranks above false; the sort is stable, so
            // each group keeps catalog order followed by added packages.
            _streamingApps.value = catalog.toList().sortedByDescending { installed.contains(it.first) }
        }
    }

    /**
     * For example, 2000 becomes 1440 and -5 becomes 0; every call pushes the whole config.
     */
    fun setStreamingQuota(minutes: Int) { _streamingQuota.value = minutes.coerceIn(0, 1440); pushStreaming() }
    fun toggleStreamingApp(pkg: String) {
        val cur = _streamingSelected.value.toMutableSet()
        // add returns false when the package is already present, so one call flips membership.
        if (!cur.add(pkg)) cur.remove(pkg)
        _streamingSelected.value = cur
        pushStreaming()
    }

    private fun pushStreaming() {
        // Sends the full selection and quota as they are when the coroutine runs, not just the
        // change.
        viewModelScope.launch {
            val code = settings.familyCode.first()
            if (code.isBlank()) return@launch
            val labels = _streamingApps.value.toMap()
            // A label is taken from the listed apps, then from the catalog, and otherwise the
            // package name itself is used.
            val pkgs = _streamingSelected.value.map { WpApi.StreamPkg(it, labels[it] ?: streamingCatalog[it] ?: it) }
            withContext(Dispatchers.IO) {
                // Failures are dropped, and local state stays changed.
                runCatching { WpApi.pushStreamingConfig(code, _streamingQuota.value, pkgs, settings.managedDeviceId.first()) }
            }
        }
    }

    fun setAutoLockOnLimit(enabled: Boolean) {
        viewModelScope.launch { settings.setAutoLockOnLimit(enabled) }
    }
    /**
     * Reads true until the setting emits.
     */
    val autoLockOnLimit = settings.autoLockOnLimit
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    fun addSchedule(name: String, startMinutes: Int, endMinutes: Int, days: String) {
        viewModelScope.launch {
            // A blank name becomes "Downtime"; a new schedule always starts enabled.
            repo.upsertSchedule(ScheduleEntity(name = name.ifBlank { "Downtime" }, startMinutes = startMinutes, endMinutes = endMinutes, days = days, enabled = true))
            pushSchedulesUp()
        }
    }

    fun toggleEnabled(s: ScheduleEntity) {
        viewModelScope.launch {
            // copy flips only enabled and keeps the other fields, so the same row is updated.
            repo.updateSchedule(s.copy(enabled = !s.enabled))
            pushSchedulesUp()
        }
    }

    fun delete(s: ScheduleEntity) {
        viewModelScope.launch {
            repo.deleteSchedule(s)
            pushSchedulesUp()
        }
    }

    /** Pushes all downtime schedules up to the backend. */
    private suspend fun pushSchedulesUp() {
        // Runs in the caller's coroutine after the local write, so allSchedules already includes
        // that change.
        val code = settings.familyCode.first()
        if (code.isBlank()) return              // no family code: nothing to push
        // The whole list is sent each time, not only the changed schedule.
        val items = repo.allSchedules().map { WpApi.ScheduleItem(it.name, it.startMinutes, it.endMinutes, it.days, it.enabled) }
        withContext(Dispatchers.IO) {
            runCatching { WpApi.pushSchedules(code, items, settings.managedDeviceId.first()) }
        }
    }

    fun toggleBypass(appItem: InstalledApp) {
        val set = _bypass.value.toMutableSet()
        val nowBypass = !set.contains(appItem.packageName)
        if (nowBypass) set.add(appItem.packageName) else set.remove(appItem.packageName)
        // The UI state changes at once, and the repository write follows asynchronously.
        _bypass.value = set
        viewModelScope.launch {
            // The label is passed along with the package name and the new bypass state.
            repo.setBypass(appItem.packageName, appItem.label, nowBypass)
        }
    }
}
