package com.dorrabex.app.data

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the family backend: blocking HTTP + JSON calls (callers run them off the main thread).
 * Every request is a JSON POST to [baseUrl] + path and every answer a JSON object with "ok".
 * Any failure (no server, timeout, bad answer) comes back as the not-ok value of the call:
 * ok = false, null, false or an empty list, never as an exception.
 */
object WpApi {

    /** The backend; tests and the start command point it at the stand-in's port. */
    @Volatile
    var baseUrl: String = System.getProperty("dorrabex.backend") ?: "http://localhost:8787"

    /**
     * The defaults of these result types form the not-ok value each call returns on failure.
     */
    data class Heartbeat(val ok: Boolean, val pin: String = "", val command: String = "")
    data class Device(val deviceId: String, val label: String, val battery: Int, val lastSeen: Long)
    data class FamilyStatus(val ok: Boolean, val devices: List<Device> = emptyList())
    data class CallRequest(
        val ok: Boolean, val action: String = "", val rev: Long = 0, val room: String = "",
        val video: Boolean = false, val from: String = "",
    )
    /** A device's notification rules: the family's allowed apps plus the device's block-all switch. */
    data class NotifyPolicy(val ok: Boolean, val rev: Long = 0, val blockAll: Boolean = true, val allowed: List<String> = emptyList())
    data class AppRow(val name: String, val packageName: String, val system: Boolean)
    data class PlayStoreGrant(val ok: Boolean, val rev: Long = 0, val minutes: Int = 0)
    data class ScheduleItem(val name: String, val startMinutes: Int, val endMinutes: Int, val days: String, val enabled: Boolean)
    data class Schedules(val ok: Boolean, val rev: Long = 0, val items: List<ScheduleItem> = emptyList())
    data class ChildApp(val packageName: String, val label: String, val system: Boolean)
    data class RuleRow(val packageName: String, val label: String, val blocked: Boolean, val bypass: Boolean)
    data class Rules(val ok: Boolean, val rules: List<RuleRow> = emptyList())
    data class StreamPkg(val packageName: String, val label: String)
    data class StreamingConfig(val ok: Boolean, val quotaMinutes: Int = 0, val packages: List<StreamPkg> = emptyList())
    data class UsageRow(val packageName: String, val label: String, val ms: Long)
    data class ChildUsage(val ok: Boolean, val apps: List<UsageRow> = emptyList(), val totalMs: Long = 0, val updated: String = "")
    /** status: "pending", "approved" or "blocked". */
    data class ContactRow(val id: Int, val name: String, val number: String, val status: String)
    data class TaskRow(val id: Int, val title: String, val detail: String, val rewardPackage: String, val status: String, val updatedAt: Long)

    /** Stable id of this install, generated once and kept in the app's preferences. */
    @Synchronized
    fun deviceId(context: Context): String {
        // apply() writes in the background; @Synchronized makes concurrent first callers in this
        // process share one id.
        val prefs = context.getSharedPreferences("wp_api", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    // ---- device identity and heartbeat ----

    /** Registers this device in the family; returns its token, or null. */
    fun enroll(context: Context, familyCode: String, role: String, version: String): String? = safe(null) {
        // A missing or blank token counts as failure.
        call("/enroll", obj("familyCode" to familyCode, "deviceId" to deviceId(context), "role" to role,
            "version" to version, "label" to Build.MODEL))?.optString("token")?.ifBlank { null }
    }

    /** Reports the battery; the answer carries the PIN and the command the server holds for this device. */
    fun heartbeat(context: Context, token: String, battery: Int?): Heartbeat = safe(Heartbeat(false)) {
        // A null battery is sent as -1; return@safe leaves the block passed to safe with that
        // value.
        val r = call("/heartbeat", obj("token" to token, "deviceId" to deviceId(context), "battery" to (battery ?: -1)))
            ?: return@safe Heartbeat(false)
        Heartbeat(true, r.optString("pin"), r.optString("command"))
    }

    /** Trial/licence registration; returns the server's status ("ok", "trial_expired", ...) or "error". */
    fun softRegister(context: Context, installId: String, version: String): String = safe("error") {
        // A missing or blank status reads as "error".
        call("/soft-register", obj("installId" to installId, "deviceId" to deviceId(context), "version" to version))
            ?.optString("status")?.ifBlank { null } ?: "error"
    }

    /** The family's child devices with their last battery and heartbeat time. */
    fun familyStatus(familyCode: String): FamilyStatus = safe(FamilyStatus(false)) {
        // A blank family code returns the failure value without any request.
        if (familyCode.isBlank()) return@safe FamilyStatus(false)
        val r = call("/family-status", obj("familyCode" to familyCode)) ?: return@safe FamilyStatus(false)
        FamilyStatus(true, r.optJSONArray("devices").rows {
            // A missing battery reads as -1.
            Device(it.optString("deviceId"), it.optString("label"), it.optInt("battery", -1), it.optLong("lastSeen"))
        })
    }

    // ---- logs and call requests ----

    /** Uploads a log text of the given type for this device. */
    fun uploadLog(context: Context, type: String, text: String): Boolean = safe(false) {
        // Token and family code are read blocking; unset values are sent as "".
        val s = SettingsRepository(context)
        call("/log", obj("token" to read(s.wpToken), "familyCode" to read(s.familyCode),
            "deviceId" to deviceId(context), "type" to type, "text" to text)) != null
    }

    /** Revision of the parent's latest request for this family's logs (0 when none or on failure). */
    fun fetchLogRequestRev(familyCode: String): Long = safe(0L) { get("log-request", familyCode)?.optLong("rev") ?: 0L }

    fun fetchCallRequest(familyCode: String): CallRequest = safe(CallRequest(false)) {
        val r = get("call", familyCode) ?: return@safe CallRequest(false)
        CallRequest(true, r.optString("action"), r.optLong("rev"), r.optString("room"), r.optBoolean("video"), r.optString("from"))
    }

    // ---- notification rules ----

    /** The child device's notification rules (polled by the child). */
    fun fetchNotifyPolicy(familyCode: String, deviceId: String): NotifyPolicy = safe(NotifyPolicy(false)) {
        policy(call("/notify-policy", obj("familyCode" to familyCode, "deviceId" to deviceId)))
    }

    /** The same rules as the parent's screen reads them; null on failure. */
    fun workerSettings(familyCode: String, deviceId: String): NotifyPolicy? =
        fetchNotifyPolicy(familyCode, deviceId).takeIf { it.ok }

    /** Sets the device's switches; a null value leaves that switch as it is. */
    fun setWorkerTimeSettings(
        familyCode: String, managedAppBlocking: Boolean?, blockAllNotificationsPaused: Boolean?, deviceId: String,
    ): NotifyPolicy = safe(NotifyPolicy(false)) {
        // JSONObject.put with a null value leaves the key out, which is how a null switch stays
        // unchanged.
        policy(call("/notify-settings", obj("familyCode" to familyCode, "deviceId" to deviceId,
            "managedAppBlocking" to managedAppBlocking, "blockAll" to blockAllNotificationsPaused)))
    }

    /** The family's allowed notification apps. */
    fun notifPolicySet(familyCode: String, allowed: List<String>): Boolean = safe(false) {
        call("/notify-allowed", obj("familyCode" to familyCode, "allowed" to JSONArray(allowed))) != null
    }

    /** The family's child app list, one row per package. */
    fun notifPolicySync(familyCode: String): List<AppRow> = safe(emptyList()) {
        // A missing "apps" array gives an empty list, the same as a failure.
        call("/notify-apps", obj("familyCode" to familyCode))?.optJSONArray("apps").rows {
            AppRow(it.optString("name"), it.optString("packageName"), it.optBoolean("system"))
        }
    }

    // ---- Play Store grant, schedules, rules, streaming ----

    fun fetchPlayStoreGrant(familyCode: String, deviceId: String): PlayStoreGrant = safe(PlayStoreGrant(false)) {
        val r = get("play-store-grant", familyCode, deviceId) ?: return@safe PlayStoreGrant(false)
        PlayStoreGrant(true, r.optLong("rev"), r.optInt("minutes"))
    }

    /**
     * put wraps itself in safe, so these callers need none.
     */
    fun grantPlayStore(familyCode: String, minutes: Int, deviceId: String): Boolean =
        put("play-store-grant", familyCode, deviceId, "minutes" to minutes)

    fun fetchSchedules(familyCode: String, deviceId: String): Schedules = safe(Schedules(false)) {
        val r = get("schedules", familyCode, deviceId) ?: return@safe Schedules(false)
        Schedules(true, r.optLong("rev"), r.optJSONArray("items").rows {
            // getString and getInt throw on a missing field, so one bad item turns the whole
            // answer into Schedules(false); "enabled" alone defaults to true.
            ScheduleItem(it.getString("name"), it.getInt("startMinutes"), it.getInt("endMinutes"),
                it.getString("days"), it.optBoolean("enabled", true))
        })
    }

    fun pushSchedules(familyCode: String, items: List<ScheduleItem>, deviceId: String): Boolean =
        put("schedules", familyCode, deviceId, "items" to JSONArray(items.map {
            obj("name" to it.name, "startMinutes" to it.startMinutes, "endMinutes" to it.endMinutes,
                "days" to it.days, "enabled" to it.enabled)
        }))

    /** The child device's installed apps as it last reported them. */
    fun fetchChildApps(familyCode: String, deviceId: String): List<ChildApp> = safe(emptyList()) {
        get("apps", familyCode, deviceId)?.optJSONArray("apps").rows {
            // A row without packageName makes the whole list come back empty.
            ChildApp(it.getString("packageName"), it.optString("label"), it.optBoolean("system"))
        }
    }

    fun pullRules(familyCode: String, deviceId: String): Rules = safe(Rules(false)) {
        val r = get("rules", familyCode, deviceId) ?: return@safe Rules(false)
        Rules(true, r.optJSONArray("rules").rows {
            RuleRow(it.getString("packageName"), it.optString("label"), it.optBoolean("blocked"), it.optBoolean("bypass"))
        })
    }

    fun pushRules(familyCode: String, rules: List<RuleRow>, deviceId: String): Boolean =
        put("rules", familyCode, deviceId, "rules" to JSONArray(rules.map {
            obj("packageName" to it.packageName, "label" to it.label, "blocked" to it.blocked, "bypass" to it.bypass)
        }))

    fun fetchStreamingConfig(familyCode: String, deviceId: String): StreamingConfig = safe(StreamingConfig(false)) {
        val r = get("streaming", familyCode, deviceId) ?: return@safe StreamingConfig(false)
        StreamingConfig(true, r.optInt("quotaMinutes"), r.optJSONArray("packages").rows {
            StreamPkg(it.getString("packageName"), it.optString("label"))
        })
    }

    fun pushStreamingConfig(familyCode: String, quotaMinutes: Int, packages: List<StreamPkg>, deviceId: String): Boolean =
        put("streaming", familyCode, deviceId, "quotaMinutes" to quotaMinutes, "packages" to JSONArray(packages.map {
            obj("packageName" to it.packageName, "label" to it.label)
        }))

    /** The child device's usage as it last reported it. */
    fun fetchChildUsage(familyCode: String, deviceId: String): ChildUsage = safe(ChildUsage(false)) {
        val r = get("usage", familyCode, deviceId) ?: return@safe ChildUsage(false)
        ChildUsage(true, r.optJSONArray("apps").rows {
            UsageRow(it.getString("packageName"), it.optString("label"), it.optLong("ms"))
        }, r.optLong("totalMs"), r.optString("updated"))
    }

    // ---- contacts ----

    /** All of the family's contact requests with their state. */
    fun listContacts(familyCode: String): List<ContactRow> = safe(emptyList()) {
        call("/contacts", obj("familyCode" to familyCode))?.optJSONArray("contacts").rows {
            // A row without an id makes the whole list come back empty.
            ContactRow(it.getInt("id"), it.optString("name"), it.optString("number"), it.optString("status"))
        }
    }

    /** A child asks for a contact to be approved; returns the request's id, or null. */
    fun requestContact(context: Context, token: String, name: String, number: String): Int? = safe(null) {
        // A missing id, or one of 0 or less, reads as null.
        call("/contacts/request", obj("token" to token, "deviceId" to deviceId(context), "name" to name, "number" to number))
            ?.optInt("id")?.takeIf { it > 0 }
    }

    fun decideContact(familyCode: String, id: Int, approve: Boolean): Boolean = safe(false) {
        call("/contacts/decide", obj("familyCode" to familyCode, "id" to id, "approve" to approve)) != null
    }

    // ---- tasks ----

    /** The family's tasks, or null when the server can't be reached. */
    fun listTasks(familyCode: String): List<TaskRow>? = safe(null) {
        // ?.rows rather than rows: a missing "tasks" array stays null, so syncTasksFromRemote
        // leaves the table alone instead of deleting every synced row.
        call("/tasks", obj("familyCode" to familyCode))?.optJSONArray("tasks")?.rows {
            TaskRow(it.getInt("id"), it.optString("title"), it.optString("detail"), it.optString("rewardPackage"),
                it.optString("status"), it.optLong("updatedAt"))
        }
    }

    /** Returns the new task's id, or null. */
    fun createTask(familyCode: String, title: String, detail: String, rewardPackage: String): Int? = safe(null) {
        call("/tasks/create", obj("familyCode" to familyCode, "title" to title, "detail" to detail,
            "rewardPackage" to rewardPackage))?.optInt("id")?.takeIf { it > 0 }
    }

    fun updateTask(familyCode: String, id: Int, status: String): Boolean = safe(false) {
        call("/tasks/update", obj("familyCode" to familyCode, "id" to id, "status" to status)) != null
    }

    fun deleteTask(familyCode: String, id: Int): Boolean = safe(false) {
        call("/tasks/delete", obj("familyCode" to familyCode, "id" to id)) != null
    }

    // ---- plumbing ----

    private fun policy(r: JSONObject?): NotifyPolicy {
        // A failed call comes back as the not-ok policy, blockAll left at its default of true.
        if (r == null) return NotifyPolicy(false)
        val allowed = r.optJSONArray("allowed")
        // A missing blockAll means block all; with no allowed array the size is 0, so the !!
        // lambda never runs.
        return NotifyPolicy(true, r.optLong("rev"), r.optBoolean("blockAll", true),
            List(allowed?.length() ?: 0) { allowed!!.getString(it) })
    }

    /** A device-scoped document of the given kind (schedules, rules, ...); deviceId "" is family-wide. */
    private fun get(kind: String, familyCode: String, deviceId: String = ""): JSONObject? =
        call("/get/$kind", obj("familyCode" to familyCode, "deviceId" to deviceId))

    private fun put(kind: String, familyCode: String, deviceId: String, vararg fields: Pair<String, Any?>): Boolean =
        safe(false) { call("/put/$kind", obj("familyCode" to familyCode, "deviceId" to deviceId, *fields)) != null }

    /** POSTs [body] to [path]; the answer when it says ok, else null. Throws on network/JSON errors. */
    private fun call(path: String, body: JSONObject): JSONObject? {
        val c = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            // Each call waits at most 3 s to connect and 5 s for each read.
            c.connectTimeout = 3_000
            c.readTimeout = 5_000
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Any status but 200 is a failure, and the body is not read.
            if (c.responseCode != HttpURLConnection.HTTP_OK) return null
            // A body that is not a JSON object throws here; safe turns it into the fallback.
            val r = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            // A missing or false "ok" counts as failure.
            return r.takeIf { it.optBoolean("ok") }
        } finally {
            // Runs on every path, including early returns and throws.
            c.disconnect()
        }
    }

    /**
     * Catches Exception, not Throwable, so an Error still propagates.
     */
    private inline fun <T> safe(fallback: T, block: () -> T): T =
        try { block() } catch (_: Exception) { fallback }

    /**
     * A null value leaves its key out of the object.
     */
    private fun obj(vararg fields: Pair<String, Any?>) = JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } }

    /**
     * A null array gives an empty list; an entry that is not an object throws.
     */
    private inline fun <T> JSONArray?.rows(map: (JSONObject) -> T): List<T> =
        if (this == null) emptyList() else List(length()) { map(getJSONObject(it)) }

    /**
     * Blocks the calling thread until the first value; null becomes "".
     */
    private fun read(flow: Flow<String?>): String = runBlocking { flow.first() } ?: ""
}
