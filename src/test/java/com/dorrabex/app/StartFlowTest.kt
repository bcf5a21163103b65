package com.dorrabex.app

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/**
 * Before the activity starts: the backend stand-in on a free loopback port, and the settings of a
 * new install (DataStore outlives a test in the same JVM), then [seed].
 */
class FreshInstall(private val seed: suspend (SettingsRepository) -> Unit = {}) : ExternalResource() {
    val backend = BackendStub()
    // Builds a new SettingsRepository on the application context at each read, for checking what
    // the app has stored.
    val settings get() = SettingsRepository(ApplicationProvider.getApplicationContext<Context>())

    override fun before() {
        WpApi.baseUrl = "http://127.0.0.1:${backend.start(0)}"
        runBlocking {
            // Clears every stored key so that nothing from an earlier test changes the start
            // route.
            ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() }
            // The seed runs after the clear, so its values are the only stored state.
            seed(settings)
        }
    }

    // Runs after the compose rule has closed the activity, because this rule is the outer one.
    override fun after() = backend.stop()
}

/** Waits (main looper idled, other threads running) until a node shows [text]. */
internal fun AndroidComposeTestRule<*, *>.awaitText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private val install = FreshInstall()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(install).around(compose)

    @Test
    fun newInstallWalksTrialThenRoleToFamilyHomeWithItsCode() {
        assertTrue(compose.activity.application is DorraBexApp)
        compose.awaitText("Start free trial")
        compose.onNodeWithText("Start free trial").performClick()

        // The stand-in refuses soft registration: the trial still starts here, then the role choice.
        compose.awaitText("I'm a parent")
        val settings = install.settings
        assertTrue(runBlocking { settings.trialStartedAt.first() } > 0L)
        assertEquals(false, runBlocking { settings.softRegistered.first() })
        compose.onNodeWithText("I'm a parent").performClick()

        // Idling runs the main-thread continuations of the role screen's settings writes.
        compose.waitUntil(15_000) { compose.waitForIdle(); runBlocking { settings.familyCode.first() }.isNotEmpty() }
        val code = runBlocking { settings.familyCode.first() }
        // A generated code is eight upper-case letters or digits; the assertion message is the
        // code itself.
        assertTrue(code, code.matches(Regex("[A-Z0-9]{8}")))
        assertEquals(SettingsRepository.ROLE_PARENT, runBlocking { settings.role.first() })
        compose.awaitText(code)
        compose.onNodeWithText("Home").assertExists() // the parent bottom bar
    }

    @Test
    fun childPhonePairsWithTheTypedCodeAndOpensItsSetup() {
        compose.awaitText("Start free trial")
        compose.onNodeWithText("Start free trial").performClick()
        compose.awaitText("Pair")
        // With only " ab1-" typed, Pair must stay disabled.
        compose.onNodeWithText("Family code").performTextInput(" ab1-")
        compose.onNodeWithText("Pair").assertIsNotEnabled()
        compose.onNodeWithText("Family code").performTextClearance()
        // Surrounding spaces and lower case are accepted: the stored code checked below is
        // "AB12CD34".
        compose.onNodeWithText("Family code").performTextInput(" ab12cd34 ")
        // Scrolled to first, because the button may lie below the visible area.
        compose.onNodeWithText("Pair").performScrollTo().performClick()
        compose.awaitText("Set up protection")
        assertEquals("AB12CD34", runBlocking { install.settings.familyCode.first() })
        assertEquals(SettingsRepository.ROLE_CHILD, runBlocking { install.settings.role.first() })
    }

    @Test
    fun expiredTrialStopsAtTheTrialEndedScreen() {
        // Set before the first click, so the trial request is refused.
        install.backend.expireTrial()
        compose.awaitText("Start free trial")
        compose.onNodeWithText("Start free trial").performClick()
        compose.awaitText("Your free trial has ended")
        // No trial start is stored, and the role choice never appears.
        assertEquals(0L, runBlocking { install.settings.trialStartedAt.first() })
        compose.onNodeWithText("I'm a parent").assertDoesNotExist()
    }
}

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    /**
     * Seeds a started trial, a parent role, a family code and a lock hash, so without the lock the
     * app would open straight at home.
     */
    private val install = FreshInstall {
        it.setTrialStartedAt(1L)
        it.setRole(SettingsRepository.ROLE_PARENT)
        it.setFamilyCode("LOCK2345")
        it.setAppLockHash(SettingsRepository.hashPin("open sesame"))
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(install).around(compose)

    @Test
    fun storedLockAsksForThePasswordFirstAndRefusesAWrongOne() {
        compose.awaitText("App locked")
        // The home screen, which shows the code, must stay hidden while the app is locked.
        compose.onNodeWithText("LOCK2345").assertDoesNotExist()

        // One letter short of the stored password.
        compose.onNodeWithText("Password").performTextInput("open sesam")
        compose.onNodeWithText("Unlock").performClick()
        compose.awaitText("Wrong password")
        compose.onNodeWithText("LOCK2345").assertDoesNotExist()

        // Relies on the field keeping "open sesam" after the wrong attempt, so the text becomes
        // "open sesame".
        compose.onNodeWithText("Password").performTextInput("e")
        compose.onNodeWithText("Unlock").performClick()
        // The right password reveals the home screen with the code.
        compose.awaitText("LOCK2345")
    }
}

class StartRouteTest {
    @Test
    fun startRouteFollowsTrialThenRole() {
        // A zero trial start gives "trial" whatever the role; once the trial has started, the role
        // decides among "role", "home" and "child_home".
        assertEquals("trial", startRoute(0L, SettingsRepository.ROLE_PARENT))
        assertEquals("role", startRoute(5L, SettingsRepository.ROLE_NONE))
        assertEquals("home", startRoute(5L, SettingsRepository.ROLE_PARENT))
        assertEquals("child_home", startRoute(5L, SettingsRepository.ROLE_CHILD))
    }
}
