package com.dorrabex.app.service

import android.content.Context
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.UsageRepository
import com.dorrabex.app.data.local.ScheduleEntity
import java.util.Calendar
import kotlinx.coroutines.flow.first

/**
 * Computes the set of packages that should currently be blocked.
 *
 * Combines explicit user-set blocks, the child dialer block, the Play Store block,
 * the streaming quota and, while a schedule is active or the daily limit is reached,
 * every launchable app outside the bypass list and the essential keywords.
 */
object ScheduleEnforcer {

    private val ESSENTIAL_KEYWORDS = listOf(
        "dialer", "phone", "contacts", "emergency", "settings",
        "systemui", "com.android.systemui", "inputmethod", "launcher"
    )

    /**
     * Play Store packages, blocked for a child unless a timed parent grant is active.
     */
    private val PLAY_STORE_PACKAGES = setOf("com.android.vending")

    suspend fun computeEffectiveBlocked(context: Context): Set<String> {
        val repo = AppRepository(context)
        // Start with explicit user-set blocks.
        val explicit = repo.blockedPackages().toMutableSet()

        val settings = SettingsRepository(context)
        // If the role can't be read, it falls back to "none", so no child-only blocks apply.
        val role = runCatching { settings.role.first() }.getOrDefault("none")
        // If the setting can't be read, the default of true keeps the dialer blocked.
        val dialerDisabled = runCatching { settings.dialerDisabled.first() }.getOrDefault(true)
        if (role == "child" && dialerDisabled) {
            // Block the built-in dialer packages when the dialer is disabled for a child.
            explicit += runCatching { repo.dialerPackages() }.getOrDefault(emptySet())
        }

        if (role == "child") {
            // Play Store is blocked for a child unless a timed grant is still running.
            val playStoreAllowed = runCatching { isPlayStoreAllowed(context) }.getOrDefault(false)
            if (!playStoreAllowed) explicit += PLAY_STORE_PACKAGES
        }

        val schedules = runCatching { repo.allSchedules() }.getOrDefault(emptyList())

        // Streaming-specific quota. If the foreground time of the configured
        // streaming packages reaches the quota, block those.
        val streamingBlocked = runCatching { streamingQuotaBlockedPackages(context) }.getOrDefault(emptySet())
        explicit += streamingBlocked

        // Without an active schedule or a reached daily limit only the explicit blocks
        // apply. Otherwise every launchable app outside the bypass list and the
        // essential keywords is blocked too.
        val scheduleActive = isAnyScheduleActive(schedules)
        val limitReached = runCatching { isDailyLimitReached(context) }.getOrDefault(false)
        // Streaming and Play Store blocks are already merged into explicit, so they apply even
        // without a schedule.
        if (!scheduleActive && !limitReached) return explicit

        // Unlike the other reads, failures here are not caught and propagate to the caller.
        val bypass = repo.bypassPackages()
        val launchable = repo.launchablePackages()
        // The keyword match is a substring test, so any package whose name contains "phone" or
        // "launcher" is spared.
        val scheduleBlocked = launchable.filterNot { pkg ->
            pkg in bypass || ESSENTIAL_KEYWORDS.any { pkg.contains(it, ignoreCase = true) }
        }
        return explicit + scheduleBlocked
    }

    suspend fun isDailyLimitReached(context: Context): Boolean {
        val settings = SettingsRepository(context)
        val limitMinutes = settings.dailyLimitMinutes.first()
        if (limitMinutes <= 0) return false
        val totalMs = runCatching { UsageRepository(context).totalScreenTimeMs() }.getOrDefault(0L)
        // The limit is compared in milliseconds: 90 minutes gives 5_400_000 ms.
        return totalMs >= limitMinutes * 60_000L
    }

    suspend fun streamingPackages(context: Context): Set<String> {
        val csv = runCatching { SettingsRepository(context).streamingPackagesCsv.first() }.getOrDefault("")
        // " a, ,b " yields {a, b}, and an empty string yields an empty set.
        return csv.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    // ---------------------------------------------------------------------------
    // Play Store access control
    // ---------------------------------------------------------------------------

    /** True while a parent's timed Play Store grant is still running. */
    suspend fun isPlayStoreAllowed(context: Context): Boolean {
        val settings = SettingsRepository(context)
        val rev = runCatching { settings.playStoreGrantRev.first() }.getOrDefault(0L)
        // A zero or negative rev means no grant was ever issued.
        if (rev <= 0L) return false
        val start = runCatching { settings.playStoreGrantStart.first() }.getOrDefault(0L)
        val minutes = runCatching { settings.playStoreGrantMinutes.first() }.getOrDefault(0)
        if (start <= 0L || minutes <= 0) return false
        // The Long multiply avoids Int overflow. A 30-minute grant ends once 1_800_000 ms have
        // elapsed.
        return System.currentTimeMillis() - start < minutes * 60_000L
    }

    // ---------------------------------------------------------------------------
    // Streaming quota
    // ---------------------------------------------------------------------------

    suspend fun streamingQuotaBlockedPackages(context: Context): Set<String> {
        val settings = SettingsRepository(context)
        val quotaMin = runCatching { settings.streamingQuotaMinutes.first() }.getOrDefault(0)
        if (quotaMin <= 0) return emptySet()
        val pkgs = streamingPackages(context)
        if (pkgs.isEmpty()) return emptySet()
        val totalMs = runCatching {
            UsageRepository(context).foregroundMsForPackages(pkgs)
        }.getOrDefault(0L)
        // Once the combined time of all streaming packages reaches the quota, the whole set is
        // blocked together, not just the most-used one.
        return if (totalMs >= quotaMin * 60_000L) pkgs else emptySet()
    }

    fun isAnyScheduleActive(schedules: List<ScheduleEntity>, now: Calendar = Calendar.getInstance()): Boolean {
        val minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Index 0 is Sunday, so days is read as a Sunday-first string of seven '0'/'1' flags.
        val dow = now.get(Calendar.DAY_OF_WEEK) - 1 // Calendar.SUNDAY = 1
        return schedules.any { s ->
            if (!s.enabled) return@any false
            // Malformed day strings never match rather than risk an out-of-range index.
            if (s.days.length != 7) return@any false
            if (s.days[dow] != '1') return@any false
            if (s.startMinutes <= s.endMinutes) {
                // The end is exclusive, so start equal to end gives an empty window that is never
                // active.
                minuteOfDay in s.startMinutes until s.endMinutes
            } else {
                // The window wraps past midnight. With start 1320 (22:00) and end 420 (07:00),
                // 23:30 (1410) and 06:00 (360) are both active.
                minuteOfDay >= s.startMinutes || minuteOfDay < s.endMinutes
            }
        }
    }
}
