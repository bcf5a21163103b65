/*
 * Drives the whole MainActivity as a paired parent through its Apps, Time and Tasks tabs. Each
 * test checks that an action shows on screen and also reaches the backend, read back through
 * WpApi. FreshInstall, as the outer rule, resets the data layer and stores the trial start, parent
 * role, family CODE and managed device DEV before the activity starts. The helpers open a tab from
 * the family home, scroll the one scrollable list and poll the backend while main-thread work
 * runs. ScheduleTimeTest separately checks which strings parseHhMm accepts as a time of day.
 */
package com.dorrabex.app.ui

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dorrabex.app.FreshInstall
import com.dorrabex.app.MainActivity
import com.dorrabex.app.awaitText
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.data.resetDataLayer
import com.dorrabex.app.ui.schedule.parseHhMm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private const val CODE = "FAMA2345"
private const val DEV = "kid-phone"

/** A paired parent phone reaching the apps, time and tasks tabs; the stand-in holds the child's side. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough that every list row is composed
class ParentTabsTest {
    private val install = FreshInstall {
        resetDataLayer(ApplicationProvider.getApplicationContext<Context>())
        it.setTrialStartedAt(System.currentTimeMillis())
        it.setRole(SettingsRepository.ROLE_PARENT)
        it.setFamilyCode(CODE)
        it.setManagedDevice(DEV, "Kid phone")
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(install).around(compose)

    /** From the family home, through the parent bottom bar. */
    private fun open(tab: String) {
        // The family home shows the code, so seeing it means home has loaded before the tab is
        // clicked.
        compose.awaitText(CODE)
        compose.onNodeWithText(tab).performClick()
    }

    /**
     * onNode requires exactly one scrollable node, so this fails on a tab with no scrollable list
     * or with several.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.onNode(hasScrollAction()).performScrollToNode(matcher)

    /** Polls the stand-in while letting main-thread work (viewModelScope) run. */
    private fun awaitStub(cond: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); cond() }

    @Test
    fun blockingAChildAppPushesTheRule() {
        // Both apps are non-system, so both rows are offered for blocking.
        install.backend.seedChildApps(CODE, DEV, listOf(Triple("com.kid.game", "Block Party", false), Triple("com.kid.chat", "Chatter", false)))
        open("Apps")
        compose.awaitText("Chatter")
        // Scrolling first brings the row into view before its button is clicked.
        scrollTo(hasContentDescription("Block Chatter"))
        compose.onNodeWithContentDescription("Block Chatter").performClick()

        awaitStub { WpApi.pullRules(CODE, DEV).rules.any { it.packageName == "com.kid.chat" && it.blocked } }
        // After the wait, this also proves that only Chatter is blocked and that Block Party was
        // left alone.
        assertEquals(listOf("com.kid.chat"), WpApi.pullRules(CODE, DEV).rules.filter { it.blocked }.map { it.packageName })
    }

    @Test
    fun addedScheduleShowsAndIsPushed() {
        open("Time")
        compose.onNodeWithText("Homework").performClick() // preset: 17:00-19:00 on school days
        scrollTo(hasText("Add schedule"))
        compose.onNodeWithText("Add schedule").performClick()

        compose.awaitText("17:00–19:00 · Mon Tue Wed Thu Fri")
        awaitStub { WpApi.fetchSchedules(CODE, DEV).items.isNotEmpty() }
        // The times are minutes since midnight: 17*60 = 1020 and 19*60 = 1140. The seven-character
        // day string marks its five middle positions, matching the Mon–Fri shown.
        assertEquals(
            listOf(WpApi.ScheduleItem("Homework", 17 * 60, 19 * 60, "0111110", true)),
            WpApi.fetchSchedules(CODE, DEV).items,
        )
    }

    @Test
    fun taskIsAddedApprovedAndDeleted() {
        // The child has already marked "Dishes" done.
        val dishes = WpApi.createTask(CODE, "Dishes", "", "")!!
        // Marking the task "submitted" is what makes the screen show it as waiting for approval.
        WpApi.updateTask(CODE, dishes, "submitted")
        open("Tasks")
        // substring = true because that text is only part of the task row.
        compose.awaitText("Done — waiting for your approval", substring = true)

        // The input field is found by its "Title" label text.
        compose.onNodeWithText("Title").performTextInput("Tidy room")
        compose.onNodeWithText("Add task").performClick()
        compose.awaitText("Tidy room")
        // A task the parent adds starts as "pending".
        awaitStub { WpApi.listTasks(CODE)!!.any { it.title == "Tidy room" && it.status == "pending" } }

        scrollTo(hasText("Approve"))
        // onNodeWithText needs a single match, so the pending "Tidy room" must not show an Approve
        // button; only the submitted Dishes does.
        compose.onNodeWithText("Approve").performClick()
        awaitStub { WpApi.listTasks(CODE)!!.single { it.id == dishes }.status == "approved" }

        scrollTo(hasContentDescription("Delete Tidy room"))
        compose.onNodeWithContentDescription("Delete Tidy room").performClick()
        awaitStub { WpApi.listTasks(CODE)!!.none { it.title == "Tidy room" } }
        // Removal from the backend can come before the list refreshes, so this waits separately
        // until no node shows the title.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Tidy room")).fetchSemanticsNodes().isEmpty() }
    }
}

/**
 * A plain JUnit test without the Robolectric runner, calling parseHhMm directly.
 */
class ScheduleTimeTest {
    @Test
    fun onlyRealTimesOfDayParse() {
        // Outer spaces are trimmed and a one-digit hour is accepted: 7*60 + 5 = 425.
        assertEquals(7 * 60 + 5, parseHhMm(" 7:05 "))
        // 23:59 gives 1439, the last valid minute of the day.
        assertEquals(23 * 60 + 59, parseHhMm("23:59"))
        // Each case is rejected: hour 24, minute 60, a one-digit minute, no colon, non-digits and
        // an empty string. The input itself serves as the assertion message.
        listOf("24:00", "12:60", "12:5", "1205", "ab:cd", "").forEach { assertNull(it, parseHhMm(it)) }
    }
}
