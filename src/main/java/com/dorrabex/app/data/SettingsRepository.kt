/*
 * Keeps app settings in one Preferences DataStore named "settings" and exposes each one as a Flow,
 * with a suspend setter for it. Readers collect a flow mapped from store.data, which supplies a
 * default when the key is absent. Writers call store.edit, which applies all changes in its block
 * as one atomic update, so multi-key setters such as setPaired, clearPairing and
 * startPlayStoreGrant never expose half-written state. Several setters remove the key on null or
 * blank input, so the matching flow falls back to its default. Keys, their on-disk names, the role
 * and SOS constants and the PIN hash helper live in the companion.
 */
package com.dorrabex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.security.MessageDigest

/**
 * Declared at file level so the delegate creates a single DataStore for the "settings" file;
 * DataStore does not allow two active instances for the same file in one process.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {

    // A getter rather than a stored field, so every access goes through the shared file-level
    // delegate instead of this class keeping its own store instance.
    private val store: DataStore<Preferences> get() = context.dataStore

    // Each of these flows re-emits on every edit to any key, not only its own, because map has no
    // distinct-until-changed step; collectors that react to a single value may see repeats.
    val role: Flow<String> = store.data.map { it[ROLE] ?: ROLE_NONE }
    val paired: Flow<Boolean> = store.data.map { it[PAIRED] ?: false }
    // Wrapped in FamilyCodeFlow rather than a plain map over the same store.data.
    val familyCode: Flow<String> = FamilyCodeFlow(store.data)
    val batteryThreshold: Flow<Int> =
        store.data.map { it[BATTERY_THRESHOLD] ?: DEFAULT_BATTERY_THRESHOLD }
    val parentPin: Flow<String> =
        store.data.map { it[PARENT_PIN] ?: DEFAULT_PARENT_PIN }
    val lastServerPin: Flow<String> = store.data.map { it[LAST_SERVER_PIN] ?: "" }
    val childName: Flow<String> = store.data.map { it[CHILD_NAME] ?: "" }
    val dnsMonitorEnabled: Flow<Boolean> = store.data.map { it[DNS_MONITOR] ?: false }
    val dnsBlockEnabled: Flow<Boolean> = store.data.map { it[DNS_BLOCK] ?: false }
    // Daily usage limit in minutes; 0 = none.
    val dailyLimitMinutes: Flow<Int> = store.data.map { it[DAILY_LIMIT] ?: 0 }
    val autoLockOnLimit: Flow<Boolean> = store.data.map { it[AUTO_LOCK_LIMIT] ?: true }
    val limitFiredStamp: Flow<String> = store.data.map { it[LIMIT_FIRED_STAMP] ?: "" }
    val callScreeningEnabled: Flow<Boolean> = store.data.map { it[CALL_SCREENING] ?: false }

    val wpToken: Flow<String> = store.data.map { it[WP_TOKEN] ?: "" }
    val wpLastHeartbeat: Flow<Long> = store.data.map { it[WP_LAST_HEARTBEAT] ?: 0L }

    // Time and hash of the last log upload.
    val lastLogUpload: Flow<Long> = store.data.map { it[LAST_LOG_UPLOAD] ?: 0L }
    // The one nullable flow here: it emits null both before any hash is stored and after
    // setLastLogHash(null), instead of a default string.
    val lastLogHash: Flow<String?> = store.data.map { it[LAST_LOG_HASH] }
    // Last handled request revisions (logs / location).
    val lastLogReqRev: Flow<Long> = store.data.map { it[LAST_LOG_REQ_REV] ?: 0L }
    val lastLocReqRev: Flow<Long> = store.data.map { it[LAST_LOC_REQ_REV] ?: 0L }

    val managedDeviceId: Flow<String> = ManagedDeviceIdFlow(store.data)
    val managedDeviceLabel: Flow<String> = ManagedDeviceLabelFlow(store.data)

    val screenMonitorConsent: Flow<Boolean> = store.data.map { it[SCREEN_MONITOR_CONSENT] ?: false }
    val lastGeoLogId: Flow<Long> = store.data.map { it[LAST_GEO_LOG_ID] ?: 0L }
    val lastWebLogId: Flow<Long> = store.data.map { it[LAST_WEB_LOG_ID] ?: 0L }
    val reportedBlockedNumbers: Flow<Set<String>> =
        store.data.map { it[REPORTED_BLOCKED_NUMBERS] ?: emptySet() }

    // Hash of the app lock; unset = no lock.
    val appLockHash: Flow<String> = AppLockHashFlow(store.data)
    // E-mail address tied to the app lock.
    val appLockEmail: Flow<String> = AppLockEmailFlow(store.data)
    // Whether the kiosk is armed.
    val kioskArmed: Flow<Boolean> = store.data.map { it[KIOSK_ARMED] ?: false }
    // End of the kiosk pause (epoch ms).
    val kioskPausedUntil: Flow<Long> = store.data.map { it[KIOSK_PAUSED_UNTIL] ?: 0L }

    // Whether the parent turned the lockdown off. Default off.
    val lockdownDisabled: Flow<Boolean> = store.data.map { it[LOCKDOWN_DISABLED] ?: false }

    // Flag that disables the phone app. Default off.
    val dialerDisabled: Flow<Boolean> = store.data.map { it[DIALER_DISABLED] ?: false }

    // _ID of the last contact whose addition was notified.
    val lastNotifiedContactId: Flow<Int> = store.data.map { it[LAST_NOTIFIED_CONTACT_ID] ?: 0 }

    val parentPhone: Flow<String> = ParentPhoneFlow(store.data)
    // Defaults to SOS_TARGET_PARENT when no target has been stored.
    val sosCallTarget: Flow<String> = store.data.map { it[SOS_CALL_TARGET] ?: SOS_TARGET_PARENT }
    // How the SOS call is placed ("last" when unset)
    val sosCallMode: Flow<String> = store.data.map { it[SOS_CALL_MODE] ?: "last" }

    // トライアルの開始時刻。
    val trialStartedAt: Flow<Long> = store.data.map { it[TRIAL_STARTED_AT] ?: 0L }
    // ソフト登録の完了フラグ。
    val softRegistered: Flow<Boolean> = store.data.map { it[SOFT_REGISTERED] ?: false }

    val installId: Flow<String> = InstallIdFlow(store.data)
    val streamingQuotaMinutes: Flow<Int> = store.data.map { it[STREAM_QUOTA] ?: 0 }
    val streamingPackagesCsv: Flow<String> = store.data.map { it[STREAM_PACKAGES] ?: "" }
    val streamingFiredStamp: Flow<String> = store.data.map { it[STREAM_FIRED_STAMP] ?: "" }
    val playStoreGrantRev: Flow<Long> = store.data.map { it[PS_GRANT_REV] ?: 0L }
    val playStoreGrantStart: Flow<Long> = store.data.map { it[PS_GRANT_START] ?: 0L }
    val playStoreGrantMinutes: Flow<Int> = store.data.map { it[PS_GRANT_MINUTES] ?: 0 }

    // Stores any string; the ROLE_* constants are the values the rest of this class writes and
    // defaults to.
    suspend fun setRole(role: String) = store.edit { it[ROLE] = role }

    // Role, paired flag and code are written in one edit, so an observer never sees paired == true
    // with an old role or a missing code.
    suspend fun setPaired(code: String) = store.edit {
        it[ROLE] = ROLE_CHILD
        it[PAIRED] = true
        it[FAMILY_CODE] = code
    }

    // Resets only pairing state: role returns to ROLE_NONE, paired becomes false, and the family
    // code and last server PIN are removed. Other settings such as childName are left as they are.
    suspend fun clearPairing() = store.edit {
        it[ROLE] = ROLE_NONE
        it[PAIRED] = false
        it.remove(FAMILY_CODE)
        it.remove(LAST_SERVER_PIN)
    }

    /** Parent side: stores a freshly generated family code. */
    suspend fun setFamilyCode(code: String) = store.edit { it[FAMILY_CODE] = code }

    suspend fun setBatteryThreshold(value: Int) = store.edit {
        it[BATTERY_THRESHOLD] = value
    }

    // Stores the string exactly as passed; nothing in this setter hashes it.
    suspend fun setParentPin(pin: String) = store.edit { it[PARENT_PIN] = pin }

    suspend fun setLastServerPin(pin: String) = store.edit { it[LAST_SERVER_PIN] = pin }

    suspend fun setChildName(name: String) = store.edit { it[CHILD_NAME] = name }

    suspend fun setDnsMonitorEnabled(enabled: Boolean) = store.edit { it[DNS_MONITOR] = enabled }

    suspend fun setDnsBlockEnabled(enabled: Boolean) = store.edit { it[DNS_BLOCK] = enabled }

    // No range check, so any Int is stored; per the flow's comment, 0 means no limit.
    suspend fun setDailyLimitMinutes(minutes: Int) = store.edit { it[DAILY_LIMIT] = minutes }

    suspend fun setAutoLockOnLimit(enabled: Boolean) = store.edit { it[AUTO_LOCK_LIMIT] = enabled }

    suspend fun setLimitFiredStamp(stamp: String) = store.edit { it[LIMIT_FIRED_STAMP] = stamp }

    suspend fun setCallScreeningEnabled(enabled: Boolean) = store.edit { it[CALL_SCREENING] = enabled }

    /**
     * Null removes the key rather than storing an empty string, so wpToken emits "" again.
     */
    suspend fun setWpToken(token: String?) = store.edit {
        if (token == null) it.remove(WP_TOKEN) else it[WP_TOKEN] = token
    }

    suspend fun setWpLastHeartbeat(epochMillis: Long) = store.edit { it[WP_LAST_HEARTBEAT] = epochMillis }

    suspend fun setLastLogUpload(epochMillis: Long) = store.edit { it[LAST_LOG_UPLOAD] = epochMillis }
    // Null removes the key, so lastLogHash emits null again rather than an empty string.
    suspend fun setLastLogHash(hash: String?) = store.edit {
        if (hash == null) it.remove(LAST_LOG_HASH) else it[LAST_LOG_HASH] = hash
    }
    suspend fun setLastLogReqRev(rev: Long) = store.edit { it[LAST_LOG_REQ_REV] = rev }
    suspend fun setLastLocReqRev(rev: Long) = store.edit { it[LAST_LOC_REQ_REV] = rev }

    // The id is always overwritten. A null label removes any label left from an earlier device, so
    // the old label is not paired with the new id.
    suspend fun setManagedDevice(deviceId: String, label: String?) = store.edit {
        it[MANAGED_DEVICE_ID] = deviceId
        if (label != null) it[MANAGED_DEVICE_LABEL] = label else it.remove(MANAGED_DEVICE_LABEL)
    }

    suspend fun setScreenMonitorConsent(agreed: Boolean) = store.edit { it[SCREEN_MONITOR_CONSENT] = agreed }
    suspend fun setLastGeoLogId(id: Long) = store.edit { it[LAST_GEO_LOG_ID] = id }
    suspend fun setLastWebLogId(id: Long) = store.edit { it[LAST_WEB_LOG_ID] = id }

    // The read, add and write all happen inside one edit, so two concurrent calls do not drop each
    // other's entries. The stored set is copied into a new mutable set before adding. Adding a
    // tail already present leaves the set unchanged: {"1234"} plus "1234" stays one entry, while
    // adding "5678" gives two.
    suspend fun addReportedBlockedNumber(tail: String) = store.edit {
        val set = it[REPORTED_BLOCKED_NUMBERS]?.toMutableSet() ?: mutableSetOf()
        set.add(tail)
        it[REPORTED_BLOCKED_NUMBERS] = set
    }

    /**
     * Hash and email are set or removed independently. Passing null for both removes the app lock
     * entirely, and the hash flow then emits "".
     */
    suspend fun setAppLock(hash: String?, email: String?) = store.edit {
        // Unlike setAppLockHash, an empty string passed here is stored as-is instead of removing
        // the key.
        if (hash == null) it.remove(APP_LOCK_HASH) else it[APP_LOCK_HASH] = hash
        if (email == null) it.remove(APP_LOCK_EMAIL) else it[APP_LOCK_EMAIL] = email
    }
    /** A blank value removes the key, as SetAppLockEdit does. */
    suspend fun setAppLockHash(hash: String) = store.edit {
        if (hash.isBlank()) it.remove(APP_LOCK_HASH) else it[APP_LOCK_HASH] = hash
    }
    suspend fun setAppLockEmail(email: String) = store.edit {
        // isBlank also treats whitespace-only input such as "  " as blank, so that input removes
        // the key too.
        if (email.isBlank()) it.remove(APP_LOCK_EMAIL) else it[APP_LOCK_EMAIL] = email
    }
    suspend fun setKioskArmed(armed: Boolean) = store.edit { it[KIOSK_ARMED] = armed }
    suspend fun setKioskPausedUntil(epochMillis: Long) = store.edit { it[KIOSK_PAUSED_UNTIL] = epochMillis }
    suspend fun setLockdownDisabled(disabled: Boolean) = store.edit { it[LOCKDOWN_DISABLED] = disabled }
    suspend fun setDialerDisabled(disabled: Boolean) = store.edit { it[DIALER_DISABLED] = disabled }
    suspend fun setLastNotifiedContactId(id: Int) = store.edit { it[LAST_NOTIFIED_CONTACT_ID] = id }

    // Null removes the key; what parentPhone then emits depends on ParentPhoneFlow.
    suspend fun setParentPhone(number: String?) = store.edit {
        if (number == null) it.remove(PARENT_PHONE) else it[PARENT_PHONE] = number
    }
    suspend fun setSosCallTarget(target: String) = store.edit { it[SOS_CALL_TARGET] = target }
    suspend fun setSosCallMode(mode: String) = store.edit { it[SOS_CALL_MODE] = mode }

    suspend fun setTrialStartedAt(epochMillis: Long) = store.edit { it[TRIAL_STARTED_AT] = epochMillis }
    suspend fun setSoftRegistered(done: Boolean) = store.edit { it[SOFT_REGISTERED] = done }

    // Null removes the stored id; what installId then emits depends on InstallIdFlow.
    suspend fun setInstallId(id: String?) = store.edit {
        if (id == null) it.remove(INSTALL_ID) else it[INSTALL_ID] = id
    }
    suspend fun setStreamingQuotaMinutes(minutes: Int) = store.edit { it[STREAM_QUOTA] = minutes }
    suspend fun setStreamingPackagesCsv(csv: String) = store.edit { it[STREAM_PACKAGES] = csv }
    suspend fun setStreamingFiredStamp(stamp: String) = store.edit { it[STREAM_FIRED_STAMP] = stamp }
    // The three grant values are written in one edit, so readers always see a matching rev, start
    // and minutes. The start time comes from the device wall clock at the moment of writing, not
    // from the caller, so a later clock change shifts it.
    suspend fun startPlayStoreGrant(rev: Long, minutes: Int) = store.edit {
        it[PS_GRANT_REV] = rev
        it[PS_GRANT_START] = System.currentTimeMillis()
        it[PS_GRANT_MINUTES] = minutes
    }

    // The strings passed to the key builders are the names stored on disk. Renaming one makes
    // previously saved values unreachable, and the setting reads as its default.
    companion object {
        /**
         * Internal, so code elsewhere in the module can read or edit these keys directly through
         * the same store.
         */
        internal val ROLE = stringPreferencesKey("role")
        internal val PAIRED = booleanPreferencesKey("paired")
        internal val FAMILY_CODE = stringPreferencesKey("family_code")
        internal val BATTERY_THRESHOLD = intPreferencesKey("battery_threshold")
        internal val PARENT_PIN = stringPreferencesKey("parent_pin")
        internal val LAST_SERVER_PIN = stringPreferencesKey("last_server_pin")
        internal val CHILD_NAME = stringPreferencesKey("child_name")
        internal val DNS_MONITOR = booleanPreferencesKey("dns_monitor")
        internal val DNS_BLOCK = booleanPreferencesKey("dns_block")
        internal val DAILY_LIMIT = intPreferencesKey("daily_limit_minutes")
        internal val AUTO_LOCK_LIMIT = booleanPreferencesKey("auto_lock_on_limit")
        internal val LIMIT_FIRED_STAMP = stringPreferencesKey("limit_fired_stamp")
        internal val CALL_SCREENING = booleanPreferencesKey("call_screening_enabled")
        internal val WP_TOKEN = stringPreferencesKey("wp_token")
        internal val WP_LAST_HEARTBEAT = longPreferencesKey("wp_last_heartbeat")
        internal val LAST_LOG_UPLOAD = longPreferencesKey("last_log_upload")
        internal val LAST_LOG_HASH = stringPreferencesKey("last_log_hash")
        internal val LAST_LOG_REQ_REV = longPreferencesKey("last_log_req_rev")
        internal val LAST_LOC_REQ_REV = longPreferencesKey("last_loc_req_rev")
        internal val MANAGED_DEVICE_ID = stringPreferencesKey("managed_device_id")
        internal val MANAGED_DEVICE_LABEL = stringPreferencesKey("managed_device_label")
        internal val SCREEN_MONITOR_CONSENT = booleanPreferencesKey("screen_monitor_consent")
        internal val LAST_GEO_LOG_ID = longPreferencesKey("last_geo_log_id")
        internal val LAST_WEB_LOG_ID = longPreferencesKey("last_web_log_id")
        internal val REPORTED_BLOCKED_NUMBERS = stringSetPreferencesKey("reported_blocked_numbers")
        internal val APP_LOCK_HASH = stringPreferencesKey("app_lock_hash")
        internal val APP_LOCK_EMAIL = stringPreferencesKey("app_lock_email")
        internal val KIOSK_ARMED = booleanPreferencesKey("kiosk_armed")
        internal val KIOSK_PAUSED_UNTIL = longPreferencesKey("kiosk_paused_until")
        internal val LOCKDOWN_DISABLED = booleanPreferencesKey("lockdown_disabled")
        internal val DIALER_DISABLED = booleanPreferencesKey("dialer_disabled")
        internal val LAST_NOTIFIED_CONTACT_ID = intPreferencesKey("last_notified_contact_id")
        internal val PARENT_PHONE = stringPreferencesKey("parent_phone")
        internal val SOS_CALL_TARGET = stringPreferencesKey("sos_call_target")
        internal val SOS_CALL_MODE = stringPreferencesKey("sos_call_mode")
        internal val TRIAL_STARTED_AT = longPreferencesKey("trial_started_at")
        internal val SOFT_REGISTERED = booleanPreferencesKey("soft_registered")
        internal val INSTALL_ID = stringPreferencesKey("install_id")
        internal val STREAM_QUOTA = intPreferencesKey("streaming_quota_minutes")
        internal val STREAM_PACKAGES = stringPreferencesKey("streaming_packages_csv")
        internal val STREAM_FIRED_STAMP = stringPreferencesKey("streaming_fired_stamp")
        internal val PS_GRANT_REV = longPreferencesKey("ps_grant_rev")
        internal val PS_GRANT_START = longPreferencesKey("ps_grant_start")
        internal val PS_GRANT_MINUTES = intPreferencesKey("ps_grant_minutes")

        /**
         * Values written under ROLE; ROLE_NONE is also the default when nothing is stored.
         */
        const val ROLE_NONE = "none"
        const val ROLE_PARENT = "parent"
        const val ROLE_CHILD = "child"

        // SOS call targets.
        const val SOS_TARGET_PARENT = "parent"
        const val SOS_TARGET_EMERGENCY = "emergency"
        const val SOS_EMERGENCY_NUMBER = "112"

        /**
         * Used by batteryThreshold while no threshold has been stored.
         */
        const val DEFAULT_BATTERY_THRESHOLD = 10
        /** No PIN until the parent stores one; an empty PIN matches no entry. */
        const val DEFAULT_PARENT_PIN = ""

        /** SHA-256 of the PIN as lowercase hex. */
        fun hashPin(pin: String): String =
            MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
