/*
 * Calls each WpApi endpoint against a BackendStub started on a fresh local port before every test.
 * Server state is seeded through the stub's helpers where the app has no call for it. Schedule
 * sync and subscription sync run through the app's code until their answer lands in Room or
 * settings; runLoopUntil hosts each loop on Dispatchers.IO and cancels it afterwards. A family
 * code built from System.nanoTime keeps each test's server rows apart.
 */
package com.dorrabex.app.data

import androidx.test.core.app.ApplicationProvider
import com.dorrabex.app.DorraBexApp
import com.dorrabex.app.SubscriptionSyncCoroutine
import com.dorrabex.app.scheduleSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** Each backend call against the stand-in, through the app's own code where a loop applies the answer. */
@RunWith(RobolectricTestRunner::class)
class WpApiTest {
    private val app = ApplicationProvider.getApplicationContext<DorraBexApp>()
    private val settings = SettingsRepository(app)
    private val backend = BackendStub()
    private val fam = "FAM-" + System.nanoTime()

    @Before fun up() {
        resetDataLayer(app)
        // The data layer is cleared first, then WpApi.baseUrl is pointed at the port the stub has
        // just opened.
        WpApi.baseUrl = "http://localhost:${backend.start()}"
    }

    @After fun down() = backend.stop()

    /** Runs [loop] until [done] holds (at most 10 s), then cancels it. */
    private fun runLoopUntil(loop: suspend () -> Unit, done: suspend () -> Boolean) = runBlocking {
        // On IO the loop's blocking calls do not hold up the polling on the runBlocking thread. If
        // done never holds, withTimeout throws after 10 s, and finally cancels the loop either
        // way.
        val job = launch(Dispatchers.IO) { loop() }
        try { withTimeout(10_000) { while (!done()) delay(50) } } finally { job.cancelAndJoin() }
    }

    @Test fun rulesPushedForADeviceComeBackForThatDeviceOnly() {
        val rules = listOf(WpApi.RuleRow("com.game", "Game", true, false), WpApi.RuleRow("com.maps", "Maps", false, true))
        // Rules are kept per device: kid-1 gets back what was pushed and kid-2 gets none.
        assertTrue(WpApi.pushRules(fam, rules, "kid-1"))
        assertEquals(rules, WpApi.pullRules(fam, "kid-1").rules)
        assertEquals(emptyList<WpApi.RuleRow>(), WpApi.pullRules(fam, "kid-2").rules)
        // Pushed with no device picked (""), a document is the family's and every device reads it.
        assertTrue(WpApi.pushStreamingConfig(fam, 45, listOf(WpApi.StreamPkg("com.video", "Video")), ""))
        val cfg = WpApi.fetchStreamingConfig(fam, "kid-2")
        assertEquals(45, cfg.quotaMinutes)
        assertEquals(listOf("com.video"), cfg.packages.map { it.packageName })

        backend.seedChildApps(fam, "kid-1", listOf(Triple("com.game", "Game", false), Triple("android.sys", "Sys", true)))
        assertEquals(listOf("com.game", "android.sys"), WpApi.fetchChildApps(fam, "kid-1").map { it.packageName })
        // The usage total equals the single 60 000 ms entry, and the updated text passes through
        // as given.
        backend.seedChildUsage(fam, "kid-1", listOf(Triple("com.game", "Game", 60_000L)), "today 10:00")
        val usage = WpApi.fetchChildUsage(fam, "kid-1")
        assertEquals(60_000L, usage.totalMs)
        assertEquals("today 10:00", usage.updated)
    }

    @Test fun scheduleSyncAppliesTheLatestPushedSchedulesToRoom() {
        // Schedules are pushed for this device's own id with the family code in settings, which is
        // what the sync loop below reads.
        val dev = WpApi.deviceId(app)
        runBlocking { settings.setFamilyCode(fam) }
        WpApi.pushSchedules(fam, listOf(WpApi.ScheduleItem("Old", 60, 120, "1111111", true)), dev)
        val rev1 = WpApi.fetchSchedules(fam, dev).rev
        val night = WpApi.ScheduleItem("Night", 1260, 420, "0111110", false)
        assertTrue(WpApi.pushSchedules(fam, listOf(night, WpApi.ScheduleItem("School", 480, 900, "0111110", true)), dev))
        assertTrue(WpApi.fetchSchedules(fam, dev).rev > rev1)

        val repo = AppRepository(app)
        // The loop runs until Room has two rows; since exactly School and Night are stored, Old
        // was replaced rather than merged.
        runLoopUntil({ app.scheduleSync(settings) }) { repo.allSchedules().size == 2 }
        val stored = runBlocking { repo.allSchedules() }.sortedBy { it.startMinutes }
        assertEquals(listOf("School", "Night"), stored.map { it.name })
        // Night wraps past midnight (1260 to 420) and is disabled, yet it is stored with every
        // field unchanged.
        assertEquals(night, stored[1].let { WpApi.ScheduleItem(it.name, it.startMinutes, it.endMinutes, it.days, it.enabled) })
    }

    @Test fun contactRequestIsListedDecidedAndListedAgain() {
        // enroll returns a token and requestContact returns the new row id; both are non-null
        // while the server is up.
        val token = WpApi.enroll(app, fam, "child", "1.0")!!
        val id = WpApi.requestContact(app, token, "Gran", "+4512345678")!!
        assertEquals(listOf(WpApi.ContactRow(id, "Gran", "+4512345678", "pending")), WpApi.listContacts(fam))
        // Each decision overwrites the last: approving gives approved, and a later denial gives
        // blocked.
        assertTrue(WpApi.decideContact(fam, id, approve = true))
        assertEquals("approved", WpApi.listContacts(fam).single().status)
        assertTrue(WpApi.decideContact(fam, id, approve = false))
        assertEquals("blocked", WpApi.listContacts(fam).single().status)
        // Unknown token, unknown id and another family are refused.
        assertNull(WpApi.requestContact(app, "no-such-token", "X", "1"))
        assertFalse(WpApi.decideContact(fam, id + 100, true))
        assertEquals(emptyList<WpApi.ContactRow>(), WpApi.listContacts("OTHER"))
    }

    @Test fun tasksRoundTripThroughSyncTasksFromRemote() = runBlocking {
        val repo = AppRepository(app)
        val id = WpApi.createTask(fam, "Homework", "Maths", "com.game")!!
        repo.syncTasksFromRemote(fam)
        val task = repo.observeTasks().first().single()
        assertEquals(listOf(id, "Homework", "Maths", "com.game", "pending"),
            listOf(task.remoteId, task.title, task.detail, task.rewardPackage, task.status))

        assertTrue(WpApi.updateTask(fam, id, "submitted"))
        repo.syncTasksFromRemote(fam)
        assertEquals("submitted", repo.observeTasks().first().single().status)

        // Once the server deletes the task, a sync drops the local row that came from it, unlike
        // the local-only row kept in AppRepositoryTest; updating the deleted id then fails.
        assertTrue(WpApi.deleteTask(fam, id))
        repo.syncTasksFromRemote(fam)
        assertEquals(0, repo.observeTasks().first().size)
        assertFalse(WpApi.updateTask(fam, id, "approved"))
    }

    @Test fun heartbeatBringsTheServerPinThatSubscriptionSyncStores() {
        val dev = WpApi.deviceId(app)
        // With the token cleared, the subscription run has to enroll under this family code before
        // its heartbeat can bring the PIN set below.
        runBlocking { settings.setFamilyCode(fam); settings.setWpToken("") }
        backend.setPin(fam, dev, "4321")
        // The loop ends once 4321 reaches parentPin; lastServerPin then holds the same value.
        runLoopUntil({ SubscriptionSyncCoroutine("child", app, settings).run() }) { settings.parentPin.first() == "4321" }
        assertEquals("4321", runBlocking { settings.lastServerPin.first() })

        // The enrolled token was stored; its heartbeats record the battery that the family status shows.
        val token = runBlocking { settings.wpToken.first() }
        backend.setCommand(fam, dev, "remove")
        // The heartbeat answers ok, the server PIN and the queued command; the battery level 57 is
        // replaced by 56 on the next call.
        assertEquals(WpApi.Heartbeat(true, "4321", "remove"), WpApi.heartbeat(app, token, 57))
        assertEquals("", WpApi.heartbeat(app, token, 56).command) // a command is delivered once
        // familyStatus lists just this device, with the battery from the last heartbeat and a
        // positive lastSeen.
        val child = WpApi.familyStatus(fam).devices.single()
        assertEquals(dev to 56, child.deviceId to child.battery)
        assertTrue(child.lastSeen > 0)
    }

    @Test fun notifyPolicyJoinsTheFamilysAllowedAppsWithTheDevicesSwitch() {
        backend.seedChildApps(fam, "kid-1", listOf(Triple("com.chat", "Chat", false)))
        backend.seedChildApps(fam, "kid-2", listOf(Triple("com.chat", "Chat", false), Triple("com.mail", "Mail", false)))
        // The sync returns the union of both devices' apps, listing com.chat once even though it
        // was seeded twice.
        assertEquals(listOf("com.chat", "com.mail"), WpApi.notifPolicySync(fam).map { it.packageName })

        val before = WpApi.fetchNotifyPolicy(fam, "kid-1")
        assertTrue(WpApi.notifPolicySet(fam, listOf("com.chat")))
        assertFalse(WpApi.setWorkerTimeSettings(fam, null, blockAllNotificationsPaused = false, deviceId = "kid-1").blockAll)
        val one = WpApi.fetchNotifyPolicy(fam, "kid-1")
        val two = WpApi.workerSettings(fam, "kid-2")!!
        // Both writes raise kid-1's rev; kid-2, never switched off, still blocks all and reads the
        // family's allowed list.
        assertTrue(one.rev > before.rev)
        assertEquals(listOf(false, true), listOf(one.blockAll, two.blockAll))
        assertEquals(listOf("com.chat"), two.allowed)
    }

    @Test fun softRegistrationRefusesUnlessTheTestExpiresTheTrial() {
        val status = WpApi.softRegister(app, "abcd", "1.0")
        assertTrue(status.isNotBlank() && status != "ok" && status != "trial_expired")
        backend.expireTrial()
        assertEquals("trial_expired", WpApi.softRegister(app, "abcd", "1.0"))
    }

    @Test fun aServerThatIsDownGivesTheNotOkValues() {
        // A pending call and a log request are read while the server is up, so the failures after
        // stop() come from the stopped server.
        backend.requestCall(fam, "room-1", true, "Mum")
        backend.requestLogs(fam)
        assertEquals("ring", WpApi.fetchCallRequest(fam).action)
        assertTrue(WpApi.fetchLogRequestRev(fam) > 0)
        backend.stop()

        // Each call gives its failure value: ok false, null, error, rev 0, false or an empty list.
        // listTasks gives null where listContacts gives an empty list.
        assertFalse(WpApi.familyStatus(fam).ok)
        assertFalse(WpApi.heartbeat(app, "t", 50).ok)
        assertNull(WpApi.enroll(app, fam, "child", "1.0"))
        assertEquals("error", WpApi.softRegister(app, "abcd", "1.0"))
        assertFalse(WpApi.fetchCallRequest(fam).ok)
        assertEquals(0L, WpApi.fetchLogRequestRev(fam))
        assertFalse(WpApi.uploadLog(app, "sos", "help"))
        assertFalse(WpApi.fetchSchedules(fam, "d").ok || WpApi.pullRules(fam, "d").ok || WpApi.fetchPlayStoreGrant(fam, "d").ok)
        assertFalse(WpApi.pushSchedules(fam, emptyList(), "d") || WpApi.grantPlayStore(fam, 5, "d"))
        assertNull(WpApi.workerSettings(fam, "d"))
        assertNull(WpApi.createTask(fam, "t", "", ""))
        assertTrue(WpApi.listTasks(fam) == null && WpApi.listContacts(fam).isEmpty() && WpApi.fetchChildApps(fam, "d").isEmpty())
        assertFalse(WpApi.fetchChildUsage(fam, "d").ok)
    }

    @Test fun uploadedLogsAreKeptPerFamily() {
        // uploadLog is given no family code, so it takes the one set here; the server keeps each
        // entry as its type and text joined.
        runBlocking { settings.setFamilyCode(fam) }
        assertTrue(WpApi.uploadLog(app, "sos", "pressed SOS"))
        assertEquals(listOf("sos: pressed SOS"), backend.logs(fam))
    }
}
