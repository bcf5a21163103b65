/*
 * Runs the child's enforcement services under Robolectric on a freshly reset install. Each test
 * seeds rules, schedules, the notification policy or contacts, pairs if the child loops must pick
 * them up, and waits with awaitTrue until BlockedAppsCache shows the result. It then feeds events
 * straight into a service built by Robolectric.setupService and reads its shadow back: the global
 * actions, the active notifications or the call response. Every test that pairs seeds its data
 * before calling pair(); the call screening test never pairs.
 */
package com.dorrabex.app.child

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Notification
import android.net.Uri
import android.telecom.Call
import android.view.accessibility.AccessibilityEvent
import androidx.test.core.app.ApplicationProvider
import com.dorrabex.app.DorraBexApp
import com.dorrabex.app.FreshInstall
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.data.installLaunchable
import com.dorrabex.app.data.resetDataLayer
import com.dorrabex.app.service.AppBlockerAccessibilityService
import com.dorrabex.app.service.BlockedAppsCache
import com.dorrabex.app.service.FamilyCallScreeningService
import com.dorrabex.app.service.NotificationBlockerService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService

/** C3/C4 on a paired child: rules and the parent's policy reach the services through the app's own loops. */
@RunWith(RobolectricTestRunner::class)
class ChildEnforcementTest {
    @get:Rule val install = FreshInstall()
    private val app: DorraBexApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter builds a new AppRepository on each access, so none is created before fresh() has
     * reset the database singleton.
     */
    private val repo get() = AppRepository(app)

    /**
     * Clears Room, settings and the cache, so nothing enforced by an earlier test carries over.
     */
    @Before fun fresh() { resetDataLayer(app); resetChildCache() }

    /** Pairing stores the child role, which starts the child loops against the stand-in. */
    private fun pair() = runBlocking { install.settings.setPaired(FAMILY) }

    /**
     * A window-state event whose only field set is packageName, standing for that app coming to
     * the front.
     */
    private fun front(pkg: String) =
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }

    @Test
    fun blockedAppBroughtToTheFrontIsSentHomeAndAnAllowedOneIsNot() {
        installLaunchable(app, "com.kids.paint", "com.games.shooter")
        runBlocking { repo.setBlocked("com.games.shooter", "shooter", true) }
        pair()
        // Waits until the child loops have copied the Room rule into the cache; events fired
        // before that would race them.
        awaitTrue { BlockedAppsCache.isBlocked("com.games.shooter") }
        val service = Robolectric.setupService(AppBlockerAccessibilityService::class.java)

        // The allowed app records no global action; the blocked one records exactly one
        // GLOBAL_ACTION_HOME.
        service.onAccessibilityEvent(front("com.kids.paint"))
        assertEquals(emptyList<Int>(), shadowOf(service).globalActionsPerformed)
        service.onAccessibilityEvent(front("com.games.shooter"))
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)

        // A parent's kiosk pause lets the blocked app through.
        BlockedAppsCache.kioskPausedUntil = System.currentTimeMillis() + 60_000
        // During the pause the blocked app adds no action, so the count stays at the single
        // earlier home action.
        service.onAccessibilityEvent(front("com.games.shooter"))
        assertEquals(1, shadowOf(service).globalActionsPerformed.size)
    }

    @Test
    fun aLockdownTurnedOffStaysOffWhenTheAppStartsAgain() {
        installLaunchable(app, "com.games.shooter")
        // Start 0 and end 24 * 60 on all seven days make the schedule active at any moment.
        assertTrue(WpApi.pushSchedules(FAMILY, listOf(WpApi.ScheduleItem("Homework", 0, 24 * 60, "1111111", true)), WpApi.deviceId(app)))
        runBlocking { install.settings.setLockdownDisabled(true) }
        pair()
        // The schedule runs on the child; the blocked set is recomputed right after this flag.
        awaitTrue { BlockedAppsCache.isNotificationBlocked("com.games.shooter") }
        // The fixed second lets that recompute finish, so the check below sees the final set and
        // not one built before the flag was read.
        Thread.sleep(1_000)
        val service = Robolectric.setupService(AppBlockerAccessibilityService::class.java)

        // The schedule alone would block the shooter, yet no home action follows because lockdown
        // is disabled.
        service.onAccessibilityEvent(front("com.games.shooter"))
        assertEquals(emptyList<Int>(), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun duringAScheduleANotificationFromAnAppOutsideTheAllowedSetIsCancelled() {
        // The parent's side: block-all (the stand-in's default), one allowed app, a schedule all day.
        assertTrue(WpApi.notifPolicySet(FAMILY, listOf("com.chat.ok")))
        assertTrue(WpApi.pushSchedules(FAMILY, listOf(WpApi.ScheduleItem("Homework", 0, 24 * 60, "1111111", true)), WpApi.deviceId(app)))
        pair()
        // Waits until both policy and schedule reach the cache; the shooter is outside the allowed
        // list.
        awaitTrue { BlockedAppsCache.isNotificationBlocked("com.games.shooter") }
        val service = Robolectric.setupService(NotificationBlockerService::class.java)
        shadowOf(service).addActiveNotification("com.games.shooter", 1, Notification())
        shadowOf(service).addActiveNotification("com.chat.ok", 2, Notification())

        // Replaying each active notification lets the service cancel those from blocked apps,
        // leaving only com.chat.ok.
        service.activeNotifications.forEach { service.onNotificationPosted(it) }
        assertEquals(listOf("com.chat.ok"), service.activeNotifications.map { it.packageName })
    }

    @Test
    fun screeningRejectsAndRecordsAnUnknownCallerAndAllowsATrustedOne() {
        runBlocking {
            install.settings.setCallScreeningEnabled(true)
            repo.addContact("Mum", "+1 (555) 010-2030")
        }
        val service = Robolectric.setupService(FamilyCallScreeningService::class.java)
        // Builds incoming call details for a tel: URI and returns the CallResponse the service
        // last passed to respondToCall, read from its shadow.
        fun screen(number: String) = service.onScreenCall(
            CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING).build()
        ).let { Shadow.extract<ShadowCallScreeningService>(service).lastRespondToCallInput.get().callResponse }

        val unknown = screen("5550999888")
        assertTrue(unknown.disallowCall && unknown.rejectCall)
        // The rejection also writes a call alert whose detail holds the number; the write is
        // asynchronous, hence the wait.
        awaitTrue { runBlocking { repo.observeAlerts().first() }.any { it.type == "call" && "5550999888" in it.detail } }

        // The dashes differ from the stored +1 (555) 010-2030, but the last ten digits,
        // 5550102030, match, so the call is allowed.
        assertFalse(screen("555-010-2030").disallowCall)
    }
}
