package com.dorrabex.app.service

/**
 * In-memory view of what the child device currently enforces. The background loops and
 * [com.dorrabex.app.BlockStateCollector] write it; the accessibility and notification-listener
 * services read it on every event, so reads never touch storage.
 */
object BlockedAppsCache {

    /** How long an SOS call app may come to the front after [armCallApp], even if it is blocked. */
    private const val CALL_APP_GRACE_MS = 60_000L

    /**
     * Each setter swaps the whole set reference, and readers use it without locking. A set passed
     * in must not be changed afterwards.
     */
    @Volatile private var blocked: Set<String> = emptySet()
    /** The device's dialer apps, as found by [com.dorrabex.app.BlockStateCollector]. */
    @Volatile var dialerPackages: Set<String> = emptySet()
        private set
    @Volatile private var notifyBlockAll = false
    @Volatile private var notifyAllowed: Set<String> = emptySet()
    /**
     * 0 means no grace. Any past time has the same effect, since isBlocked only checks whether now
     * is before it.
     */
    @Volatile private var callAppArmedUntil = 0L
    @Volatile private var scheduleActive = false

    /** End of a parent's kiosk pause (epoch ms); 0 = no pause, Long.MAX_VALUE = until turned back on. */
    @Volatile var kioskPausedUntil: Long = 0L

    /** False once the parent turned the lockdown off with the PIN. */
    @Volatile var childKiosk: Boolean = true

    /** True once this app is the default Home app on the child device. */
    @Volatile var kioskArmed: Boolean = false

    fun setBlocked(packages: Set<String>) { blocked = packages }

    fun setDialerPackages(packages: Set<String>) { dialerPackages = packages }

    fun setNotifyBlockAll(blockAll: Boolean) { notifyBlockAll = blockAll }

    fun setNotifyAllowed(packages: Set<String>) { notifyAllowed = packages }

    /** Whether one of the parent's time schedules (the "pause") is running now. */
    fun setScheduleActive(active: Boolean) { scheduleActive = active }

    /** Lets the app that opens an SOS call come to the front for a short while. */
    fun armCallApp() { callAppArmedUntil = System.currentTimeMillis() + CALL_APP_GRACE_MS }

    /**
     * Whether [packageName] must be sent away when it comes to the front: it is in the blocked set
     * and the lockdown is neither turned off, paused, nor briefly lifted for an SOS call.
     */
    fun isBlocked(packageName: String, now: Long = System.currentTimeMillis()): Boolean {
        // An app outside the blocked set is never sent away, whatever the kiosk state.
        if (packageName !in blocked) return false
        // These checks do not look at the package. After armCallApp at time t, every blocked app,
        // not only the dialer, passes until t + 60 000 ms. With kioskPausedUntil = Long.MAX_VALUE
        // the pause never ends by itself.
        if (!childKiosk || now < kioskPausedUntil || now < callAppArmedUntil) return false
        return true
    }

    /**
     * Whether a notification posted by [packageName] must be cancelled: the parent's "block all
     * notifications during pause" is on, a schedule is running, and the app is not allowed.
     */
    fun isNotificationBlocked(packageName: String): Boolean =
        notifyBlockAll && scheduleActive && packageName !in notifyAllowed
}
