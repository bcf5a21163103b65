package com.dorrabex.app.ui.launcher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.LocationRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.domain.InstalledApp
import com.dorrabex.app.security.RemovalCode
import com.dorrabex.app.service.BlockedAppsCache
import com.dorrabex.app.util.CallLauncher
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

class LauncherViewModel(app: Application) : AndroidViewModel(app) {

    private val appRepo = AppRepository(app)
    private val settings = SettingsRepository(app)

    private val _allowed = MutableStateFlow<List<InstalledApp>>(emptyList())
    val allowed = _allowed.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading = _loading.asStateFlow()

    private var installedCache: List<InstalledApp> = emptyList()

    val childName = settings.childName.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    // SOS destination number, resolved ahead of time so it is shown before SOS is pressed.
    private val _sosNumber = MutableStateFlow("")
    val sosNumber = _sosNumber.asStateFlow()

    // Parent PIN for checkPin; the family code is used to verify the removal code.
    private val parentPin = settings.parentPin.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.DEFAULT_PARENT_PIN)
    private val familyCode = settings.familyCode.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    init {
        refresh()
        loadSosNumber()
        observeRuleChanges()
    }

    /** Re-filter the cached installed list whenever the blocked rules change,
     *  without querying the PackageManager again. */
    private fun observeRuleChanges() {
        viewModelScope.launch {
            appRepo.observeRules().collect { rules ->
                if (installedCache.isEmpty()) return@collect   // initial load still in progress
                val blocked = rules.filter { it.blocked }.map { it.packageName }.toSet()
                _allowed.value = installedCache.filter { it.packageName !in blocked }
            }
        }
    }

    private fun loadSosNumber() {
        viewModelScope.launch {
            // Re-compute whenever the call target or the parent number changes.
            combine(settings.sosCallTarget, settings.parentPhone) { t, p -> t to p }
                .collect { (target, parentPhone) ->
                    if (target == SettingsRepository.SOS_TARGET_EMERGENCY) {
                        _sosNumber.value = SettingsRepository.SOS_EMERGENCY_NUMBER; return@collect
                    }
                    if (parentPhone.isNotBlank()) {
                        _sosNumber.value = parentPhone
                    } else {
                        // No number saved yet → fall back to the first approved contact.
                        val approved = runCatching { appRepo.approvedContacts() }.getOrDefault(emptyList())
                        _sosNumber.value = approved.firstOrNull()?.number ?: ""
                    }
                }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _loading.value = true
            val installed = appRepo.loadInstalledApps()
            // The cache is set before blocked rules are read, so a rule change arriving after this
            // point is applied by observeRuleChanges.
            installedCache = installed
            val blocked = appRepo.blockedPackages()
            _allowed.value = installed.filterNot { it.packageName in blocked }
            _loading.value = false
        }
    }

    fun checkPin(entered: String) = parentPin.value.isNotEmpty() && entered == parentPin.value

    /** Uploads an SOS alert with the last known location, then a follow-up once a
     *  fresh fix arrives (waiting up to 12s). */
    fun reportSos() {
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            // A blank saved name still yields a readable message.
            val name = childName.value.ifBlank { "Your child" }
            val loc = LocationRepository(ctx)
            // If a live call mode is set, open the call room on this device and
            // put the join link in the alert.
            val callMode = runCatching { settings.sosCallMode.first() }.getOrDefault("none")
            // Stays empty when no call mode is set, so the messages carry no join link.
            var callTail = ""
            if (callMode == "voice" || callMode == "video") {
                val fam = runCatching { settings.familyCode.first() }.getOrDefault("")
                val room = CallLauncher.roomFor(fam, CallLauncher.newToken())
                val video = callMode == "video"
                callTail = " Join ${if (video) "video" else "voice"} call: " +
                    CallLauncher.url(room, video)
                // Armed before opening the call room so the call app is not treated as blocked
                // when it comes to the front.
                BlockedAppsCache.armCallApp()
                // A failure to open the call is ignored so the SOS alert is still uploaded.
                runCatching { CallLauncher.open(ctx, room, video) }
            }
            val quick = runCatching { loc.lastKnownLocation() }.getOrNull()
            val firstMsg = if (quick != null)
                "🆘 $name pressed SOS! Location: https://maps.google.com/?q=" +
                    "%.5f,%.5f".format(Locale.US, quick.latitude, quick.longitude) + callTail
                else "🆘 $name pressed SOS! Getting location…" + callTail
            // Upload errors are swallowed so a network failure never stops the location follow-up.
            runCatching { withContext(Dispatchers.IO) { WpApi.uploadLog(ctx, "sos", firstMsg) } }

            // Null after 12 seconds or on a failed request; the first alert has already gone out,
            // so a missing fix only drops the update.
            val fresh = withTimeoutOrNull(12_000) { runCatching { loc.getCurrentLocation() }.getOrNull() }
            // A follow-up is sent only when the fresh fix differs in time from the quick one, so
            // an unchanged cached location is not reported twice; with no quick fix, any fresh fix
            // is sent.
            if (fresh != null && (quick == null || fresh.time != quick.time)) {
                val msg = "🆘 $name SOS location update: https://maps.google.com/?q=" +
                    "%.5f,%.5f".format(Locale.US, fresh.latitude, fresh.longitude)
                runCatching { withContext(Dispatchers.IO) { WpApi.uploadLog(ctx, "sos", msg) } }
            }
        }
    }

    // Removal code check against the family code.
    fun checkRemovalCode(entered: String) =
        RemovalCode.verify(familyCode.value, entered)

    /** Turn kiosk lockdown off for `durationMs` (null = indefinitely). */
    fun pauseKiosk(durationMs: Long?) {
        // Null means indefinitely, stored as Long.MAX_VALUE so any time comparison treats the
        // pause as never ending.
        val until = if (durationMs != null) System.currentTimeMillis() + durationMs else Long.MAX_VALUE
        // The in-memory value is set at once so kiosk checks see the pause before the settings
        // write completes.
        BlockedAppsCache.kioskPausedUntil = until
        viewModelScope.launch { settings.setKioskPausedUntil(until) }
    }

    /** Turn kiosk lockdown off and persist the disabled state. */
    fun disableLockdown() {
        // Zero clears any running pause; in-memory flags change first, then the same values are
        // persisted.
        BlockedAppsCache.kioskPausedUntil = 0L
        BlockedAppsCache.childKiosk = false
        BlockedAppsCache.kioskArmed = false
        viewModelScope.launch {
            settings.setLockdownDisabled(true)
            settings.setKioskArmed(false)
            settings.setKioskPausedUntil(0L)
        }
    }
}
