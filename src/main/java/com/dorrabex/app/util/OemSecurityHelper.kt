package com.dorrabex.app.util

import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Some manufacturers ship a security app that scans and stops background apps; the child setup
 * asks the parent to allow this app there.
 */
object OemSecurityHelper {

    data class OemSecurityApp(val appName: String, val packageName: String)

    /**
     * Keys are lowercase because detect() trims and lowercases the manufacturer. Brands that share
     * one security app map to the same package.
     */
    private val BY_MANUFACTURER = mapOf(
        "xiaomi" to OemSecurityApp("Security", "com.miui.securitycenter"),
        "redmi" to OemSecurityApp("Security", "com.miui.securitycenter"),
        "poco" to OemSecurityApp("Security", "com.miui.securitycenter"),
        "huawei" to OemSecurityApp("Phone Manager", "com.huawei.systemmanager"),
        "honor" to OemSecurityApp("Phone Manager", "com.huawei.systemmanager"),
        "oppo" to OemSecurityApp("Phone Manager", "com.coloros.safecenter"),
        "realme" to OemSecurityApp("Phone Manager", "com.coloros.safecenter"),
        "vivo" to OemSecurityApp("i Manager", "com.iqoo.secure"),
        "samsung" to OemSecurityApp("Device Care", "com.samsung.android.lool"),
    )

    /** The security app of this phone's manufacturer, or null when there is none to set up. */
    fun detect(manufacturer: String = Build.MANUFACTURER): OemSecurityApp? =
        BY_MANUFACTURER[manufacturer.trim().lowercase()]

    /** Opens [oem]'s app; returns false when it is not installed or cannot be started. */
    fun openSecurityApp(context: Context, oem: OemSecurityApp): Boolean {
        // Null when the package is missing or has no launcher activity; both cases report false.
        val intent = context.packageManager.getLaunchIntentForPackage(oem.packageName) ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A refused start throws, and runCatching turns that into false instead of a crash.
        return runCatching { context.startActivity(intent) }.isSuccess
    }
}
