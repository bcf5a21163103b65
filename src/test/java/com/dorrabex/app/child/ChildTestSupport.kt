package com.dorrabex.app.child

import android.os.Looper
import com.dorrabex.app.service.BlockedAppsCache
import org.robolectric.Shadows.shadowOf

/**
 * Eight uppercase letters and digits, the form a family code takes.
 */
internal const val FAMILY = "FAM12345"

/** The cache is a process-wide object: every test starts from a device with nothing enforced. */
internal fun resetChildCache() = BlockedAppsCache.run {
    setBlocked(emptySet()); setNotifyBlockAll(false); setNotifyAllowed(emptySet()); setScheduleActive(false)
    kioskPausedUntil = 0L; childKiosk = true
}

/** Idles the main looper while the app's loops run on other threads, until [cond] holds (15 s at most). */
internal fun awaitTrue(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        // Idling runs the main-thread work that the background loops post.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
