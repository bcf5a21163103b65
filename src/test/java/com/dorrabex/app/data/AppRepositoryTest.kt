/*
 * Exercises AppRepository on a real Room database. It covers block and bypass rules and how
 * LauncherViewModel filters installed apps by them, replacing the whole schedule table, matching
 * contact numbers, and task sync against BackendStub. resetDataLayer runs before and after each
 * test, so the database file and settings start empty. View model work runs on the main looper, so
 * idleUntil drives it until its state settles.
 */
package com.dorrabex.app.data

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.dorrabex.app.data.local.ScheduleEntity
import com.dorrabex.app.data.local.TaskEntity
import com.dorrabex.app.ui.launcher.LauncherViewModel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var repo: AppRepository

    @Before fun setUp() { resetDataLayer(app); repo = AppRepository(app) }
    @After fun tearDown() = resetDataLayer(app)

    @Test fun blockedRuleIsReportedAndDropsAppFromLauncher() {
        installLaunchable(app, "com.example.game", "com.example.notes")
        runBlocking {
            // notes gets a bypass and game a block; only game is reported blocked, and the
            // launcher keeps notes.
            repo.setBypass("com.example.notes", "notes", true)
            repo.setBlocked("com.example.game", "game", true)
            assertEquals(setOf("com.example.game"), repo.blockedPackages())
        }
        val vm = LauncherViewModel(app)
        // allowed is read only after loading turns false.
        idleUntil { !vm.loading.value }
        assertEquals(listOf("com.example.notes"), vm.allowed.value.map { it.packageName })

        // Blocking keeps an earlier bypass, and the launcher follows the rule change.
        runBlocking { repo.setBlocked("com.example.notes", "notes", true) }
        idleUntil { vm.allowed.value.isEmpty() }
        runBlocking { assertEquals(setOf("com.example.notes"), repo.bypassPackages()) }
        // Stops the view model's collectors before tearDown resets the database.
        vm.viewModelScope.cancel()
    }

    @Test fun replaceSchedulesSwapsTheWholeTable() = runBlocking {
        repo.upsertSchedule(ScheduleEntity(name = "School", startMinutes = 480, endMinutes = 900, days = "0111110"))
        repo.upsertSchedule(ScheduleEntity(name = "Night", startMinutes = 1320, endMinutes = 420, days = "1111111"))
        // School and the wrapping Night (1320 to 420) are both replaced by Dinner alone.
        repo.replaceSchedules(listOf(ScheduleEntity(name = "Dinner", startMinutes = 1080, endMinutes = 1140, days = "1111111")))
        assertEquals(listOf("Dinner"), repo.allSchedules().map { it.name })
    }

    @Test fun numberIsAllowedByLastTenDigitsOfStoredContacts() = runBlocking {
        repo.addContact("Mom", "+1 (555) 123-4567")
        // The stored +1 (555) 123-4567 keeps the last ten digits 5551234567. 001-555-123-4567 ends
        // in the same ten, 5551234568 differs in the last digit, and null or a digit-free string
        // never match.
        assertTrue(repo.isNumberAllowed("5551234567"))
        assertTrue(repo.isNumberAllowed("001-555-123-4567"))
        assertFalse(repo.isNumberAllowed("5551234568"))
        assertFalse(repo.isNumberAllowed(null))
        assertFalse(repo.isNumberAllowed("private"))
    }

    @Test fun taskSyncKeepsOfflineRowsAndADownServerChangesNothing() = runBlocking {
        val backend = BackendStub()
        WpApi.baseUrl = "http://127.0.0.1:${backend.start()}"
        WpApi.createTask("FAM-SYNC", "Homework", "", "")
        repo.upsertTask(TaskEntity(title = "Offline"))
        repo.syncTasksFromRemote("FAM-SYNC")
        // With the server stopped, the second sync changes nothing: the remote Homework row and
        // the local-only Offline row both remain.
        backend.stop()
        repo.syncTasksFromRemote("FAM-SYNC")
        assertEquals(setOf("Homework", "Offline"), repo.observeTasks().first().map { it.title }.toSet())
    }
}
