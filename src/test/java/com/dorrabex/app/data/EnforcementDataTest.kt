/*
 * Checks the set that computeEffectiveBlocked derives from installed launcher apps, Room rules and
 * schedules, the daily limit and streaming quota in settings, and today's usage in the shadow
 * UsageStatsManager. Each test writes its inputs, then calls blocked() on the test thread and
 * compares whole sets.
 */
package com.dorrabex.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorrabex.app.data.local.ScheduleEntity
import com.dorrabex.app.service.ScheduleEnforcer
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ScheduleEnforcer over the real repositories: Room rules/schedules, PackageManager, UsageStatsManager. */
@RunWith(RobolectricTestRunner::class)
class EnforcementDataTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var repo: AppRepository
    private lateinit var settings: SettingsRepository

    @Before fun setUp() {
        resetDataLayer(app)
        repo = AppRepository(app)
        settings = SettingsRepository(app)
    }
    @After fun tearDown() = resetDataLayer(app)

    private fun blocked() = runBlocking { ScheduleEnforcer.computeEffectiveBlocked(app) }

    @Test fun activeScheduleBlocksLaunchableAppsButSparesBypassAndEssential() {
        installLaunchable(app, "com.example.game", "com.example.reader", "com.example.phonebook")
        // Minutes since midnight; at 13:05 now is 785, and the end (785 + 1439) % 1440 is 784.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        runBlocking {
            repo.setBypass("com.example.reader", "reader", true)
            // Starts now and ends a minute before now: the window wraps past midnight.
            repo.replaceSchedules(
                listOf(ScheduleEntity(name = "All day", startMinutes = now, endMinutes = (now + 1439) % 1440, days = "1111111"))
            )
        }
        // Only game is blocked: reader is spared by its bypass, and phonebook is left out too.
        assertEquals(setOf("com.example.game"), blocked())

        runBlocking { repo.allSchedules().forEach { repo.updateSchedule(it.copy(enabled = false)) } }
        assertEquals(emptySet<String>(), blocked())
    }

    @Test fun dailyLimitBlocksOnceTodaysScreenTimeReachesIt() {
        installLaunchable(app, "com.example.game")
        runBlocking { settings.setDailyLimitMinutes(1) }
        // 30 s of game use is under the 1-minute limit. 30 s more from another app brings today's
        // total to 60 s, which reaches the limit, and only the installed game is returned.
        addUsageToday(app, "com.example.game", 30_000)
        assertEquals(emptySet<String>(), blocked())
        addUsageToday(app, "com.example.other", 30_000)
        assertEquals(setOf("com.example.game"), blocked())
    }

    @Test fun streamingQuotaCountsOnlyStreamingPackagesTogether() {
        installLaunchable(app, "com.example.tube", "com.example.clips", "com.example.game")
        // The CSV has a space after the comma, and both names are still matched below.
        runBlocking {
            settings.setStreamingQuotaMinutes(1)
            settings.setStreamingPackagesCsv("com.example.tube, com.example.clips")
        }
        // 40 s of tube is under the 1-minute quota, and the 600 s of game do not count toward it.
        // 20 s of clips brings the shared total to 60 s, blocking both streaming apps but not
        // game.
        addUsageToday(app, "com.example.tube", 40_000)
        addUsageToday(app, "com.example.game", 600_000)
        assertEquals(emptySet<String>(), blocked())
        addUsageToday(app, "com.example.clips", 20_000)
        assertEquals(setOf("com.example.tube", "com.example.clips"), blocked())
    }
}
