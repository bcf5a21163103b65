// Stand-in for the app's backend server (which can't be had here): a small HTTP + JSON server on loopback for tests and the start command.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps in memory, per family code and device id, what clients send (enrolment, heartbeats,
 * rules, schedules, notification rules, Play Store grants, streaming config, contacts, tasks,
 * logs) and answers from it. Every request is a JSON POST; every answer a JSON object with "ok".
 * Device-scoped documents live under "family/device/kind"; device "" is the family-wide one,
 * which a device without its own document reads. Each push gets a new, higher revision.
 * Soft registration (the trial/licence side) always refuses unless a test calls [expireTrial].
 */
class BackendStub {
    private class Device(val family: String, val id: String) {
        var role = ""; var label = ""; var version = ""; var battery = -1; var lastSeen = 0L
        var pin = ""; var command = ""
    }

    private var server: HttpServer? = null
    private val devices = LinkedHashMap<String, Device>()
    private val tokens = HashMap<String, Device>()
    private val docs = HashMap<String, JSONObject>()
    private val contacts = ArrayList<JSONObject>()
    private val tasks = ArrayList<JSONObject>()
    private val logs = ArrayList<JSONObject>()
    private var rev = 0L
    private var lastId = 0
    private var trialExpired = false
    private val refused = HashSet<String>()

    /** Starts on loopback; port 0 picks a free port. Returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> try { respond(ex) } finally { ex.close() } }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() { server?.stop(0); server = null }

    // ---- seeding: what another client or the parent's side would have set ----

    @Synchronized fun setPin(familyCode: String, deviceId: String, pin: String) { device(familyCode, deviceId).pin = pin }
    @Synchronized fun setCommand(familyCode: String, deviceId: String, command: String) { device(familyCode, deviceId).command = command }

    /** The child's installed apps as its upload would leave them: (packageName, label, system). */
    @Synchronized fun seedChildApps(familyCode: String, deviceId: String, apps: List<Triple<String, String, Boolean>>) {
        store(familyCode, deviceId, "apps", JSONObject().put("apps", JSONArray(apps.map { (p, l, s) ->
            JSONObject().put("packageName", p).put("label", l).put("system", s) })))
    }

    /** The child's usage as its upload would leave it: (packageName, label, ms). */
    @Synchronized fun seedChildUsage(familyCode: String, deviceId: String, apps: List<Triple<String, String, Long>>, updated: String) {
        store(familyCode, deviceId, "usage", JSONObject().put("totalMs", apps.sumOf { it.third }).put("updated", updated)
            .put("apps", JSONArray(apps.map { (p, l, ms) -> JSONObject().put("packageName", p).put("label", l).put("ms", ms) })))
    }

    @Synchronized fun requestCall(familyCode: String, room: String, video: Boolean, from: String) {
        store(familyCode, "", "call", JSONObject().put("action", "ring").put("room", room).put("video", video).put("from", from))
    }

    @Synchronized fun requestLogs(familyCode: String) { store(familyCode, "", "log-request", JSONObject()) }

    /** Uploaded logs of a family as "type: text". */
    @Synchronized fun logs(familyCode: String): List<String> =
        logs.filter { it.optString("familyCode") == familyCode }.map { it.optString("type") + ": " + it.optString("text") }

    /** From now on soft registration answers "trial_expired". */
    @Synchronized fun expireTrial() { trialExpired = true }

    /** From now on requests to [path] fail, as when the server can't store them. */
    @Synchronized fun refuse(path: String) { refused += path }

    // ---- HTTP ----

    private fun respond(ex: HttpExchange) {
        val answer = try {
            val text = ex.requestBody.bufferedReader().use { it.readText() }
            handle(ex.requestURI.path, if (text.isBlank()) JSONObject() else JSONObject(text))
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.toString())
        }
        val bytes = (answer ?: JSONObject().put("ok", false).put("error", "no such route")).toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun handle(path: String, b: JSONObject): JSONObject? {
        val fam = b.optString("familyCode")
        val dev = b.optString("deviceId")
        val now = System.currentTimeMillis()
        fun ok() = JSONObject().put("ok", true)
        fun fail(why: String) = JSONObject().put("ok", false).put("error", why)
        fun byToken() = tokens[b.optString("token")]
        if (path in refused) return fail("refused")
        return when {
            path == "/enroll" -> {
                if (fam.isBlank() || dev.isBlank()) return fail("familyCode and deviceId needed")
                val d = device(fam, dev).apply {
                    role = b.optString("role"); label = b.optString("label"); version = b.optString("version"); lastSeen = now
                }
                val token = UUID.randomUUID().toString()
                tokens[token] = d
                ok().put("token", token)
            }
            path == "/heartbeat" -> {
                val d = byToken() ?: return fail("unknown token")
                d.battery = b.optInt("battery", -1); d.lastSeen = now
                val command = d.command
                d.command = "" // a command is delivered once
                ok().put("pin", d.pin).put("command", command)
            }
            path == "/soft-register" -> ok().put("status", if (trialExpired) "trial_expired" else "refused")
            path == "/family-status" -> ok().put("devices", JSONArray(devices.values.filter { it.family == fam && it.role == "child" }.map {
                JSONObject().put("deviceId", it.id).put("label", it.label).put("battery", it.battery).put("lastSeen", it.lastSeen)
            }))
            path == "/log" -> {
                val d = byToken()
                logs += JSONObject().put("familyCode", d?.family ?: fam).put("deviceId", d?.id ?: dev)
                    .put("type", b.optString("type")).put("text", b.optString("text")).put("at", now)
                ok()
            }
            path == "/notify-policy" -> policy(fam, dev)
            path == "/notify-settings" -> {
                val cur = doc(fam, dev, "notify") ?: JSONObject()
                for (k in listOf("blockAll", "managedAppBlocking")) if (b.has(k)) cur.put(k, b.getBoolean(k))
                store(fam, dev, "notify", cur)
                policy(fam, dev)
            }
            path == "/notify-allowed" -> store(fam, "", "notify-allowed", JSONObject().put("allowed", b.optJSONArray("allowed") ?: JSONArray()))
            path == "/notify-apps" -> {
                val rows = LinkedHashMap<String, JSONObject>()
                docs.filterKeys { it.startsWith("$fam/") && it.endsWith("/apps") }.values.forEach { d ->
                    val apps = d.getJSONArray("apps")
                    for (i in 0 until apps.length()) apps.getJSONObject(i).let { a ->
                        rows.getOrPut(a.getString("packageName")) {
                            JSONObject().put("name", a.optString("label")).put("packageName", a.getString("packageName"))
                                .put("system", a.optBoolean("system"))
                        }
                    }
                }
                ok().put("apps", JSONArray(rows.values))
            }
            path.startsWith("/get/") -> {
                val d = doc(fam, dev, path.removePrefix("/get/")) ?: JSONObject().put("rev", 0)
                JSONObject(d.toString()).put("ok", true)
            }
            path.startsWith("/put/") -> store(fam, dev, path.removePrefix("/put/"), JSONObject(b.toString()).apply {
                remove("familyCode"); remove("deviceId")
            })
            path == "/contacts" -> ok().put("contacts", JSONArray(contacts.filter { it.getString("familyCode") == fam }))
            path == "/contacts/request" -> {
                val d = byToken() ?: return fail("unknown token")
                val row = JSONObject().put("id", ++lastId).put("familyCode", d.family).put("deviceId", d.id)
                    .put("name", b.optString("name")).put("number", b.optString("number")).put("status", "pending")
                contacts += row
                ok().put("id", row.getInt("id"))
            }
            path == "/contacts/decide" -> {
                val row = contacts.find { it.getString("familyCode") == fam && it.getInt("id") == b.optInt("id") }
                    ?: return fail("no such contact")
                row.put("status", if (b.optBoolean("approve")) "approved" else "blocked")
                ok()
            }
            path == "/tasks" -> ok().put("tasks", JSONArray(tasks.filter { it.getString("familyCode") == fam }))
            path == "/tasks/create" -> {
                if (fam.isBlank()) return fail("familyCode needed")
                val row = JSONObject().put("id", ++lastId).put("familyCode", fam).put("title", b.optString("title"))
                    .put("detail", b.optString("detail")).put("rewardPackage", b.optString("rewardPackage"))
                    .put("status", "pending").put("updatedAt", now)
                tasks += row
                ok().put("id", row.getInt("id"))
            }
            path == "/tasks/update" || path == "/tasks/delete" -> {
                val row = tasks.find { it.getString("familyCode") == fam && it.getInt("id") == b.optInt("id") }
                    ?: return fail("no such task")
                if (path == "/tasks/delete") tasks.remove(row)
                else row.put("status", b.optString("status")).put("updatedAt", now)
                ok()
            }
            else -> null
        }
    }

    /** A device's notification rules: the family's allowed apps, the device's (or family's) block-all switch. */
    private fun policy(fam: String, dev: String): JSONObject {
        val allowed = doc(fam, "", "notify-allowed")
        val own = doc(fam, dev, "notify")
        return JSONObject().put("ok", true)
            .put("rev", maxOf(allowed?.optLong("rev") ?: 0, own?.optLong("rev") ?: 0))
            .put("blockAll", own?.optBoolean("blockAll", true) ?: true)
            .put("allowed", allowed?.optJSONArray("allowed") ?: JSONArray())
    }

    private fun device(fam: String, dev: String) = devices.getOrPut("$fam/$dev") { Device(fam, dev) }

    private fun doc(fam: String, dev: String, kind: String) = docs["$fam/$dev/$kind"] ?: docs["$fam//$kind"]

    @Synchronized
    private fun store(fam: String, dev: String, kind: String, doc: JSONObject): JSONObject {
        docs["$fam/$dev/$kind"] = doc.put("rev", ++rev)
        return JSONObject().put("ok", true).put("rev", rev)
    }
}
