/*
 * Tests the parent's contacts, notification-rules and alerts screens under Robolectric. Each test
 * renders one screen directly in a bare ComponentActivity instead of navigating through the app.
 * The RuleChain makes FreshInstall the outer rule, so its setup wraps the compose rule: the data
 * layer is reset, and the settings mark this install as a parent of family FAMB0001 managing
 * "child-1". Each test then clicks through the screen and polls an outside witness until the
 * screen's background work has landed: the backend through WpApi, the settings flow, or the latest
 * Toast.
 */
package com.dorrabex.app.ui

import android.app.role.RoleManager
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dorrabex.app.FreshInstall
import com.dorrabex.app.awaitText
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.data.resetDataLayer
import com.dorrabex.app.ui.alerts.AlertsScreen
import com.dorrabex.app.ui.contacts.ContactsScreen
import com.dorrabex.app.ui.notifications.NotificationPolicyScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The same family code goes into the settings and into every direct WpApi call, so the screens and
 * the test read the same backend records.
 */
private const val FAM = "FAMB0001"

/** P9, P10, P11 on a parent phone, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ParentScreensTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val install = FreshInstall { s ->
        resetDataLayer(ctx)
        // The compose rule's host activity is not in the app manifest.
        shadowOf(ctx.packageManager).addOrUpdateActivity(ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = ctx.packageName })
        s.setRole(SettingsRepository.ROLE_PARENT)
        s.setFamilyCode(FAM)
        // "child-1" must match the device id seeded and fetched in
        // savedNotificationRulesReachTheBackend, or the screen and the test would look at
        // different devices.
        s.setManagedDevice("child-1", "Tablet")
    }
    // A queued (not unconfined) effect dispatcher: screen coroutines resume on the test's main thread
    // after their IO work, as they do on the app's main thread, so their Toasts can show.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    /**
     * The order matters: install is outer, so its setup runs around the compose rule and the
     * activity it launches.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(install).around(compose)

    @Test
    fun parentApprovesAChildsContactRequest() {
        // The child's side: enrolled in the family, it asks for a contact.
        val token = WpApi.enroll(ctx, FAM, "child", "1.0")!!
        // The token from enroll authorises the request, and the !! ends the test at once if either
        // call returns null. The returned id is used later to find this exact request.
        val id = WpApi.requestContact(ctx, token, "Grandma", "+15550100")!!
        compose.setContent { ContactsScreen(onBack = {}) }
        // The count is exactly 1 because the data layer was reset and only this request exists.
        compose.awaitText("Contact requests (1)")
        // onNodeWithText demands exactly one match, which holds because there is a single request.
        compose.onNodeWithText("Approve").performClick()
        compose.awaitText("Contact requests (0)")
        // This reads the backend directly rather than the UI, so it checks that the decision was
        // stored, and that it was stored as an approval.
        assertEquals("approved", WpApi.listContacts(FAM).single { it.id == id }.status)
    }

    @Test
    fun turningScreeningOnAsksForTheCallScreeningRole() {
        // Robolectric's RoleManager offers no roles until one is added. This makes call screening
        // available so the screen goes on to request it.
        shadowOf(compose.activity.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        compose.setContent { ContactsScreen(onBack = {}) }
        compose.awaitText("Block unknown callers")
        // Index 0 assumes the screening switch is the first toggleable node on the screen.
        compose.onAllNodes(isToggleable())[0].performClick()
        // The role request is launched for a result. nextStartedActivityForResult removes that
        // intent from the queue and yields its action.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(compose.activity).nextStartedActivityForResult.intent.action)
        // No role result is fed back, yet the test still waits up to 15 s for the stored flag to
        // turn true. waitForIdle lets the queued dispatcher run between reads.
        compose.waitUntil(15_000) { compose.waitForIdle(); runBlocking { SettingsRepository(ctx).callScreeningEnabled.first() } }
    }

    @Test
    fun savedNotificationRulesReachTheBackend() {
        // Each Triple is (packageName, label, system): Paint is a user app and Phone a system app.
        install.backend.seedChildApps(FAM, "child-1", listOf(Triple("com.kids.paint", "Paint", false), Triple("com.android.phone", "Phone", true)))
        compose.setContent { NotificationPolicyScreen() }
        compose.awaitText("Paint")
        compose.onNodeWithText("Phone").assertDoesNotExist() // system apps are not offered
        // Switches: block-all first, then the Paint row.
        compose.onAllNodes(isToggleable()).apply { get(0).performClick(); get(1).performClick() }
        compose.onNodeWithContentDescription("Save").performClick()
        // Ending with block-all false and only Paint allowed, after one click on each switch,
        // implies block-all started on and Paint started unchecked.
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            WpApi.fetchNotifyPolicy(FAM, "child-1").let { !it.blockAll && it.allowed == listOf("com.kids.paint") }
        }
    }

    @Test
    fun aSaveWhoseAllowedListIsNotStoredIsNotReportedAsSaved() {
        // Only the allowed-list path fails, so other parts of the save can still succeed; the
        // screen must report failure anyway.
        install.backend.refuse("/notify-allowed")
        compose.setContent { NotificationPolicyScreen() }
        // Waiting for this label ensures the screen has loaded before Save is pressed.
        compose.awaitText("Block all notifications during pause")
        compose.onNodeWithContentDescription("Save").performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        // The exact text is checked, so the first Toast that appears must be the failure message.
        assertEquals("Couldn't save — check connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun alertsAreMarkedReadThenCleared() {
        // Built on the same context, this repository shares its storage with the screen under
        // test.
        val repo = AppRepository(ctx)
        runBlocking { repo.recordAlert("sos", "SOS pressed", "Near the school") }
        compose.setContent { AlertsScreen(onBack = {}) }
        // The alert was just recorded, so it counts as one unread.
        compose.awaitText("Alerts (1 new)")
        compose.onNodeWithText("Near the school").assertExists()
        compose.onNodeWithContentDescription("Mark all read").performClick()
        // This waits for the title without its "new" suffix, which shows the unread count has
        // reached zero.
        compose.awaitText("Alerts")
        assertEquals(0, runBlocking { repo.observeUnreadAlertCount().first() })
        compose.onNodeWithContentDescription("Clear alerts").performClick()
        // The empty-state text appears only once clearing has removed the only alert.
        compose.awaitText("No alerts yet.")
    }
}
