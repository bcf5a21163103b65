package com.dorrabex.app.data

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.room.withTransaction
import com.dorrabex.app.data.local.AlertEntity
import com.dorrabex.app.data.local.AppDatabase
import com.dorrabex.app.data.local.AppRuleEntity
import com.dorrabex.app.data.local.ContactEntity
import com.dorrabex.app.data.local.ScheduleEntity
import com.dorrabex.app.data.local.TaskEntity
import com.dorrabex.app.data.local.WebEventEntity
import com.dorrabex.app.domain.InstalledApp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Local rules, schedules, contacts, tasks, web events and alerts (Room), plus the apps this device
 * can launch (PackageManager). This app's own package is never listed among the launchable apps,
 * so a schedule or the launcher never blocks or shows the app itself.
 */
class AppRepository(context: Context) {
    private val appContext = context.applicationContext
    private val db = AppDatabase.get(appContext)
    private val pm: PackageManager = appContext.packageManager

    // --- PackageManager ---

    private fun launcherActivities(): List<ResolveInfo> =
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .filter { it.activityInfo != null && it.activityInfo.packageName != appContext.packageName }

    /**
     * A package with several launcher activities appears once.
     */
    fun launchablePackages(): Set<String> = launcherActivities().map { it.activityInfo.packageName }.toSet()

    /** Packages that handle ACTION_DIAL, with or without a tel: number. */
    fun dialerPackages(): Set<String> =
        listOf(Intent(Intent.ACTION_DIAL), Intent(Intent.ACTION_DIAL, Uri.parse("tel:")))
            .flatMap { pm.queryIntentActivities(it, 0) }
            .mapNotNull { it.activityInfo?.packageName }
            .toSet()

    /** One entry per launchable package, sorted by label; blocked stays false (callers merge rules). */
    suspend fun loadInstalledApps(): List<InstalledApp> = withContext(Dispatchers.IO) {
        // distinctBy keeps the first launcher activity's label and icon for each package.
        launcherActivities()
            .distinctBy { it.activityInfo.packageName }
            .map { ri ->
                val pkg = ri.activityInfo.packageName
                // Missing application info counts as not a system app.
                val flags = ri.activityInfo.applicationInfo?.flags ?: 0
                // A blank or unloadable label falls back to the package name; an unloadable icon
                // is null.
                InstalledApp(
                    packageName = pkg,
                    label = runCatching { ri.loadLabel(pm).toString() }.getOrNull()?.ifBlank { null } ?: pkg,
                    icon = runCatching { ri.loadIcon(pm) }.getOrNull(),
                    system = flags and ApplicationInfo.FLAG_SYSTEM != 0,
                )
            }
            .sortedBy { it.label.lowercase() }
    }

    // --- App rules ---

    fun observeRules(): Flow<List<AppRuleEntity>> = db.appRuleDao().observeAll()

    suspend fun blockedPackages(): Set<String> = db.appRuleDao().getBlocked().map { it.packageName }.toSet()

    suspend fun bypassPackages(): Set<String> = db.appRuleDao().getBypass().map { it.packageName }.toSet()

    /** Changes only the blocked flag; an existing bypass flag is kept. */
    suspend fun setBlocked(pkg: String, label: String, blocked: Boolean) = db.withTransaction {
        // Read and write share one transaction, so a concurrent setBypass cannot be lost between
        // them.
        val cur = db.appRuleDao().getRule(pkg)
        // With no row yet, bypass starts false.
        db.appRuleDao().upsert(AppRuleEntity(pkg, label, blocked, cur?.bypassSchedule ?: false))
    }

    /** Changes only the schedule bypass flag; an existing block is kept. */
    suspend fun setBypass(pkg: String, label: String, bypass: Boolean) = db.withTransaction {
        val cur = db.appRuleDao().getRule(pkg)
        // With no row yet, blocked starts false.
        db.appRuleDao().upsert(AppRuleEntity(pkg, label, cur?.blocked ?: false, bypass))
    }

    // --- Schedules ---

    fun observeSchedules(): Flow<List<ScheduleEntity>> = db.scheduleDao().observeAll()

    suspend fun allSchedules(): List<ScheduleEntity> = db.scheduleDao().getAll()

    suspend fun upsertSchedule(schedule: ScheduleEntity) { db.scheduleDao().upsert(schedule) }

    suspend fun updateSchedule(schedule: ScheduleEntity) = db.scheduleDao().update(schedule)

    suspend fun deleteSchedule(schedule: ScheduleEntity) = db.scheduleDao().delete(schedule)

    /** Swaps the whole table in one transaction, so readers never see a half-replaced set. */
    suspend fun replaceSchedules(schedules: List<ScheduleEntity>) = db.withTransaction {
        // An empty list leaves the table empty.
        db.scheduleDao().deleteAll()
        schedules.forEach { db.scheduleDao().upsert(it) }
    }

    // --- Contacts ---

    fun observeContacts(): Flow<List<ContactEntity>> = db.contactDao().observeAll()

    suspend fun approvedContacts(): List<ContactEntity> = db.contactDao().getAll()

    suspend fun addContact(name: String, number: String) =
        db.contactDao().insert(ContactEntity(name = name, number = number))

    suspend fun deleteContact(contact: ContactEntity) = db.contactDao().delete(contact)

    /** True when the last 10 digits of the number match those of a stored contact. */
    suspend fun isNumberAllowed(number: String?): Boolean {
        // Example: "+1 (555) 123-4567" and "0015551234567" both give "5551234567"; shorter numbers
        // compare whole. Null or no digits never matches.
        val key = digitsKey(number)
        if (key.isEmpty()) return false
        return approvedContacts().any { digitsKey(it.number) == key }
    }

    private fun digitsKey(number: String?): String = number.orEmpty().filter { it.isDigit() }.takeLast(10)

    // --- Alerts ---

    suspend fun recordAlert(type: String, title: String, detail: String) =
        db.alertDao().insert(AlertEntity(type = type, title = title, detail = detail))

    fun observeAlerts(): Flow<List<AlertEntity>> = db.alertDao().observeAll()

    fun observeUnreadAlertCount(): Flow<Int> = db.alertDao().observeUnreadCount()

    suspend fun markAlertsRead() = db.alertDao().markAllRead()

    suspend fun clearAlerts() = db.alertDao().clear()

    // --- Web events ---

    fun observeWebEvents(): Flow<List<WebEventEntity>> = db.webEventDao().observeAll()

    fun observeFlaggedWebEvents(): Flow<List<WebEventEntity>> = db.webEventDao().observeFlagged()

    fun observeFlaggedCount(): Flow<Int> = db.webEventDao().observeFlaggedCount()

    suspend fun clearWebEvents() = db.webEventDao().clear()

    // --- Tasks ---

    fun observeTasks(): Flow<List<TaskEntity>> = db.taskDao().observeAll()

    suspend fun upsertTask(task: TaskEntity) { db.taskDao().upsert(task) }

    suspend fun updateTask(task: TaskEntity) = db.taskDao().update(task)

    suspend fun deleteTask(task: TaskEntity) = db.taskDao().delete(task)

    /**
     * Mirrors the family's tasks from the backend by remoteId: new rows are inserted, changed rows
     * updated, rows whose remoteId the server no longer has are deleted. Offline rows (remoteId 0)
     * are kept. A failed fetch (null) leaves the table as it was.
     */
    suspend fun syncTasksFromRemote(familyCode: String) {
        val dao = db.taskDao()
        // Cancellation is rethrown so a cancelled caller is not turned into a skipped sync.
        val remote = try {
            withContext(Dispatchers.IO) { WpApi.listTasks(familyCode) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return
        db.withTransaction {
            // Only synced rows take part; rows with remoteId 0 are neither matched nor deleted.
            val local = dao.getAll().filter { it.remoteId > 0 }.associateBy { it.remoteId }
            for (row in remote) {
                val cur = local[row.id]
                // The local id and createdAt are kept, so the update hits the same row; a new
                // row's createdAt is the sync time, not the server's.
                val fresh = TaskEntity(
                    id = cur?.id ?: 0,
                    remoteId = row.id,
                    title = row.title,
                    detail = row.detail,
                    rewardPackage = row.rewardPackage,
                    status = row.status,
                    createdAt = cur?.createdAt ?: System.currentTimeMillis(),
                    updatedAt = row.updatedAt,
                )
                // An equal row is not written again.
                if (cur == null) dao.upsert(fresh) else if (cur != fresh) dao.update(fresh)
            }
            // An empty server list deletes every synced row; only a failed fetch (null) spares
            // them.
            val remoteIds = remote.map { it.id }.toSet()
            local.values.filter { it.remoteId !in remoteIds }.forEach { dao.delete(it) }
        }
    }
}
