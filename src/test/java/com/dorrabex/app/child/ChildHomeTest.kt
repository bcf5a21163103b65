/*
 * Launches MainActivity on a device that the install rule has already paired as a child. Each test
 * then drives the Compose launcher, the parent PIN dialog and the removal dialog by their labels
 * and the single text field. RuleChain makes install the outer rule, so its setup block is applied
 * around the compose rule that starts the activity. Results are read back from settings flows and
 * BlockedAppsCache.
 */
package com.dorrabex.app.child

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dorrabex.app.FreshInstall
import com.dorrabex.app.MainActivity
import com.dorrabex.app.awaitText
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.dataStore
import com.dorrabex.app.data.installLaunchable
import com.dorrabex.app.data.resetDataLayer
import com.dorrabex.app.security.RemovalCode
import com.dorrabex.app.service.BlockedAppsCache
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C2: a paired child opens on the launcher (child_home). */
@RunWith(RobolectricTestRunner::class)
class ChildHomeTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Setup with s as the rule's settings: two apps, the shooter blocked, a trial started now and
     * PIN 2468 stored, all before pairing.
     */
    private val install = FreshInstall { s ->
        resetDataLayer(ctx)
        installLaunchable(ctx, "com.kids.paint", "com.games.shooter")
        AppRepository(ctx).setBlocked("com.games.shooter", "shooter", true)
        s.setTrialStartedAt(System.currentTimeMillis())
        s.setParentPin("2468")
        s.setPaired(FAMILY)
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(install).around(compose)

    @After fun clear() = resetChildCache()

    @Test
    fun launcherListsAllowedAppsRejectsAWrongPinAndAcceptsTheRightOne() {
        // paint is listed and shooter is not, since blocked apps are left off; labels are the last
        // package name part.
        compose.awaitText("paint")
        compose.onNodeWithText("shooter").assertDoesNotExist()

        // The wrong PIN 1111 shows Wrong PIN and keeps the pause button hidden.
        compose.onNodeWithContentDescription("Parent").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("1111")
        compose.onNodeWithText("Unlock").performClick()
        compose.awaitText("Wrong PIN")
        compose.onNodeWithText("Pause 15 min").assertDoesNotExist()

        // The right PIN unlocks; Pause 15 min then sets kioskPausedUntil in the future.
        compose.onNode(hasSetTextAction()).performTextInput("2468")
        compose.onNodeWithText("Unlock").performClick()
        compose.onNodeWithText("Pause 15 min").performClick()
        assertTrue(BlockedAppsCache.kioskPausedUntil > System.currentTimeMillis())
    }

    @Test
    fun withNoPinStoredNeitherAGuessNorAnEmptyEntryUnlocks() {
        compose.awaitText("paint")
        // Deletes the stored PIN straight from DataStore once the screen is up, then waits until
        // the settings flow stops reporting 2468.
        runBlocking { ctx.dataStore.edit { it.remove(stringPreferencesKey("parent_pin")) } }
        compose.waitUntil(15_000) { compose.waitForIdle(); runBlocking { install.settings.parentPin.first() } != "2468" }
        compose.onNodeWithContentDescription("Parent").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("Unlock").performClick()
        compose.onNodeWithText("Pause 15 min").assertDoesNotExist()
        compose.onNodeWithText("Unlock").performClick() // nothing entered
        compose.onNodeWithText("Pause 15 min").assertDoesNotExist()
    }

    @Test
    fun theFamilyCodeAsRemovalCodeUnpairsTheDevice() {
        // WRONG is refused first; the family code in lower case is then accepted, so case does not
        // matter.
        compose.awaitText("Remove protection")
        compose.onNodeWithText("Remove protection").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("WRONG")
        compose.onNodeWithText("Remove").performClick()
        compose.awaitText("Wrong code")

        compose.onNode(hasSetTextAction()).performTextInput(FAMILY.lowercase())
        compose.onNodeWithText("Remove").performClick()
        // Unpairing sets the role to ROLE_NONE and clears the family code to an empty string.
        compose.waitUntil(15_000) { compose.waitForIdle(); runBlocking { install.settings.role.first() } == SettingsRepository.ROLE_NONE }
        assertEquals("", runBlocking { install.settings.familyCode.first() })
    }

    @Test
    fun aBlankFamilyCodeNeverMatches() {
        // Two blank strings do not match, and neither does a code one character shorter than
        // FAMILY.
        assertFalse(RemovalCode.verify("  ", " "))
        assertFalse(RemovalCode.verify(FAMILY, "FAM1234"))
    }
}
