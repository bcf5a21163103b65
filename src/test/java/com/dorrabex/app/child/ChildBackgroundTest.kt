package com.dorrabex.app.child

import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorrabex.app.DorraBexApp
import com.dorrabex.app.FreshInstall
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.data.resetDataLayer
import com.dorrabex.app.ui.call.IncomingCallActivity
import com.dorrabex.app.util.CallLauncher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** C5: what the parent leaves on the stand-in reaches the paired child through the app's loops. */
@RunWith(RobolectricTestRunner::class)
class ChildBackgroundTest {
    private val install = FreshInstall()
    /**
     * Launches no activity itself; tests that need one start it with ActivityScenario.
     */
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(install).around(compose)
    private val app: DorraBexApp = ApplicationProvider.getApplicationContext()
    private val settings get() = install.settings

    @Before fun fresh() { resetDataLayer(app); resetChildCache() }

    private fun pair() = runBlocking { settings.setPaired(FAMILY) }

    private fun awaitStartedActivity(): Intent {
        var started: Intent? = null
        // nextStartedActivity hands out each started intent only once, so a later call does not
        // return the same ring again.
        awaitTrue { started = shadowOf(app).nextStartedActivity; started != null }
        return started!!
    }

    @Test
    fun aRingRequestStartsTheIncomingCallOncePerRevision() {
        // The request is queued before pairing, so the first poll after pairing finds it.
        install.backend.requestCall(FAMILY, "fam-room-1", true, "Dad")
        pair()
        val ring = awaitStartedActivity()
        assertEquals(IncomingCallActivity::class.java.name, ring.component?.className)
        assertEquals("fam-room-1", ring.getStringExtra("room"))
        assertEquals(true, ring.getBooleanExtra("video", false))
        assertEquals("Dad", ring.getStringExtra("from"))

        // The next poll, 5 s later, sees the same revision and does not ring again.
        Thread.sleep(6_000)
        // No second start follows a poll that sees the same revision.
        assertNull(shadowOf(app).nextStartedActivity)
        // A new request with a new room brings a new ring.
        install.backend.requestCall(FAMILY, "fam-room-2", false, "Dad")
        assertEquals("fam-room-2", awaitStartedActivity().getStringExtra("room"))
    }

    @Test
    fun acceptOpensTheCallRoomAndDeclineCloses() {
        fun ring() = Intent(app, IncomingCallActivity::class.java)
            .putExtra("room", "fam-x-abc").putExtra("video", true).putExtra("from", "Dad")
        ActivityScenario.launch<IncomingCallActivity>(ring()).use { scenario ->
            compose.onNodeWithText("Accept").performClick()
            val view = awaitStartedActivity()
            assertEquals(Intent.ACTION_VIEW, view.action)
            // Accept opens the same link that CallLauncher builds for this room as a video call.
            assertEquals(CallLauncher.url("fam-x-abc", true), view.dataString)
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        ActivityScenario.launch<IncomingCallActivity>(ring()).use { scenario ->
            compose.onNodeWithText("Decline").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
            // Decline finishes the activity without starting anything.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun theOfflineNoteIsUploadedWhenTheNetworkReturns() {
        pair()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Waits until the app has registered its network callbacks after pairing.
        awaitTrue { cm.networkCallbacks.isNotEmpty() }
        val network = ShadowNetwork.newInstance(1)
        cm.networkCallbacks.forEach { it.onLost(network) }
        // Losing the network on its own uploads nothing.
        assertTrue(install.backend.logs(FAMILY).none { it.startsWith("connectivity:") })
        cm.networkCallbacks.forEach { it.onAvailable(network) }
        // The note is uploaded once the network is available again.
        awaitTrue { install.backend.logs(FAMILY).any { it.startsWith("connectivity: Offline from") } }
    }

    @Test
    fun aRemoveCommandFromTheHeartbeatClearsThePairing() {
        // The command is set for this device's id before pairing, so the first heartbeat returns
        // it.
        install.backend.setCommand(FAMILY, WpApi.deviceId(app), "remove")
        pair()
        // The remove command turns the role back to none; the code and the paired flag are then
        // checked as cleared too.
        awaitTrue { runBlocking { settings.role.first() } == SettingsRepository.ROLE_NONE }
        assertEquals("", runBlocking { settings.familyCode.first() })
        assertEquals(false, runBlocking { settings.paired.first() })
    }
}
