package com.dorrabex.app

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.service.BlockedAppsCache
import com.dorrabex.app.service.DeviceProtectionManager
import com.dorrabex.app.service.FileLogger
import com.dorrabex.app.service.ScheduleEnforcer
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class DorraBexApp : Application() {

    /**
     * Lives as long as the process; every background loop runs in it. The loops call the backend
     * with blocking requests, hence the IO dispatcher.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        FileLogger.start(this)
        val settings = SettingsRepository(this)
        appScope.launch {
            // Nothing runs until a role is stored. A role change (pairing, removal) cancels the
            // work of the previous role and starts that of the new one.
            settings.role.distinctUntilChanged().collectLatest { role ->
                if (role != SettingsRepository.ROLE_NONE) runBackgroundWork(role, settings)
            }
        }
    }

    /** Not called on devices; Robolectric calls it when a test ends, so no loop outlives its test. */
    override fun onTerminate() {
        appScope.cancel()
        super.onTerminate()
    }

    /** The subscription heartbeat for any role, plus the child device's own loops. Never returns. */
    private suspend fun runBackgroundWork(role: String, settings: SettingsRepository): Unit = coroutineScope {
        // For a parent this heartbeat is the only child, and coroutineScope still waits on it, so
        // the early return below does not end the function.
        launch { SubscriptionSyncCoroutine(role, this@DorraBexApp, settings).run() }
        if (role != SettingsRepository.ROLE_CHILD) return@coroutineScope
        // A lockdown that the parent turned off stays off in a new process.
        BlockedAppsCache.childKiosk = !settings.lockdownDisabled.first()
        val app = this@DorraBexApp
        launch { app.scheduleSync(settings) }
        launch { notifyPolicySync(settings, app) }
        launch { app.playStoreWatch(settings) }
        launch { kioskArmer(settings, app) }
        launch { pauseExpiryWatcher(settings) }
        launch { CallRequestWatch(settings, app).run() }
        launch { logRequestWatch(settings, app) }
        launch { DiagnosticsUploader(settings, app).run() }
        // Takes the role's scope, which a role change cancels along with everything launched in
        // it.
        launch { collectBlockState(this) }
        launch { watchConnectivity() }
    }

    /**
     * Recomputes the blocked set on every rule or schedule change, and each minute so schedule
     * windows open and close on time. A failed recompute is retried 30 seconds later.
     */
    private suspend fun collectBlockState(scope: CoroutineScope) {
        val repository = AppRepository(this)
        // Emits at once, so combine can produce its first value as soon as rules and schedules
        // each have one, then once a minute.
        val ticker = flow { while (true) { emit(Unit); delay(60_000) } }
        while (true) {
            // A throw ends the collection; runCatching keeps the outer loop alive so it restarts
            // after the pause.
            runCatching {
                combine(
                    repository.observeRules(),
                    repository.observeSchedules(),
                    ticker,
                    RulesAndSchedulesCombiner()::invoke,
                ).onEach {
                    // The notification rules apply while a schedule runs.
                    BlockedAppsCache.setScheduleActive(ScheduleEnforcer.isAnyScheduleActive(repository.allSchedules()))
                }.collect(BlockStateCollector(this, scope, repository))
            }
            delay(30_000)
        }
    }

    /**
     * Notes when the network goes away and, once it returns, uploads that note. A note whose
     * upload fails stays queued for the next return of the network.
     */
    private suspend fun watchConnectivity() {
        // Without a ConnectivityManager nothing is watched and the function returns at once.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        // Written on the connectivity thread, read again once the upload has finished.
        val lostAt = AtomicLong(0L)
        val queued = AtomicReference<String?>(null)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                // compareAndSet from 0 keeps the first loss time when several networks drop before
                // one returns.
                lostAt.compareAndSet(0L, System.currentTimeMillis())
            }

            override fun onAvailable(network: Network) {
                // getAndSet(0) takes the loss time and resets it, so one outage yields one note.
                val since = lostAt.getAndSet(0L)
                if (since != 0L) {
                    val fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    // Replaces a note still waiting for upload; only the newest outage is kept.
                    queued.set("Offline from ${fmt.format(Date(since))} to ${fmt.format(Date())}")
                }
                // An older note still queued is retried here even when no new outage happened.
                val text = queued.get() ?: return
                appScope.launch {
                    // A throw counts as a failed upload, so the note stays queued.
                    if (runCatching { ConnectivityUpload(this@DorraBexApp, text).upload() }.getOrDefault(false)) {
                        // A newer note queued meanwhile stays for the next upload.
                        queued.compareAndSet(text, null)
                    }
                }
            }
        }
        cm.registerDefaultNetworkCallback(callback)
        try {
            awaitCancellation()
        } finally {
            // Unregistering runs during cancellation; a failure there must not replace the
            // cancellation.
            runCatching { cm.unregisterNetworkCallback(callback) }
        }
    }

    fun hasNetwork(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Checks only the INTERNET capability, which a network can have before it is validated.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Whether this app is the default Home app (the child's kiosk launcher). */
    fun isDefaultHome(): Boolean = runCatching {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // With no default chosen, the system's chooser resolves instead, so the answer is false.
        packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName == packageName
    }.getOrDefault(false)

    /** Battery level 0..100, or -1 when it cannot be read. */
    fun readBatteryPercent(): Int {
        val bm = getSystemService(BatteryManager::class.java)
        // An unsupported property reads as 0 or Integer.MIN_VALUE; both fall outside 1..100, and
        // so does a true 0% reading.
        val capacity = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
        if (capacity in 1..100) return capacity
        // Some devices leave the property empty; the sticky battery broadcast still has the level.
        val status = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Example: level 45 with scale 50 gives 90; a missing extra gives -1.
        return if (level >= 0 && scale > 0) level * 100 / scale else -1
    }

    /**
     * The parent removed this device (heartbeat command "remove", or the removal code on the
     * child home): protection is released, nothing stays blocked, and the pairing is cleared,
     * which also stops the child loops.
     */
    suspend fun handleRemoteRemove() {
        DeviceProtectionManager.releaseAndSelfRemove(this)
        BlockedAppsCache.setBlocked(emptySet())
        BlockedAppsCache.setNotifyBlockAll(false)
        BlockedAppsCache.setScheduleActive(false)
        BlockedAppsCache.kioskArmed = false
        // Done last: clearing the pairing changes the role, which cancels the child loops,
        // possibly including the caller, so every step above must already have run.
        SettingsRepository(this).clearPairing()
        FileLogger.i("App", "device removed from the family")
    }
}
