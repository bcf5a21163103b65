package com.dorrabex.app.service

import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.UserManager

/**
 * Manages the device's enforced-protection rights (see [DorraBexAdminReceiver]).
 *
 * Two levels:
 *  • Device Admin — lockNow.
 *  • Device Owner — screen pinning, uninstall block, status bar, user and reset
 *    restrictions. Without it those calls silently do nothing.
 */
object DeviceProtectionManager {

    /**
     * A new lookup on each call, so this object keeps no Context.
     */
    private fun dpm(context: Context): DevicePolicyManager =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private fun admin(context: Context): ComponentName =
        ComponentName(context, DorraBexAdminReceiver::class.java)

    /** Whether the Device Admin rights are active. */
    fun isAdminActive(context: Context): Boolean =
        dpm(context).isAdminActive(admin(context))

    /** Whether this app is the device owner (Device Owner). */
    fun isDeviceOwner(context: Context): Boolean =
        dpm(context).isDeviceOwnerApp(context.packageName)

    /** Locks the screen at once. true if the lock was done. */
    fun lockNow(context: Context): Boolean = runCatching {
        // An inactive admin returns false without calling lockNow, and any exception thrown by the
        // call also becomes false.
        if (!isAdminActive(context)) false
        else { dpm(context).lockNow(); true }
    }.getOrDefault(false)

    /** Turns maximum protection on (needs Device Owner). */
    fun applyMaxProtection(context: Context) {
        val d = dpm(context)
        val a = admin(context)
        // Without device owner rights every call below would fail, so nothing is applied; each
        // runCatching swallows its own failure, so one rejected restriction does not stop the
        // rest.
        if (!d.isDeviceOwnerApp(context.packageName)) return

        // No factory reset and no boot into safe mode.
        runCatching { d.addUserRestriction(a, UserManager.DISALLOW_FACTORY_RESET) }
        runCatching { d.addUserRestriction(a, UserManager.DISALLOW_SAFE_BOOT) }
        runCatching { d.addUserRestriction(a, UserManager.DISALLOW_DEBUGGING_FEATURES) } // debugging / adb
        runCatching { d.addUserRestriction(a, UserManager.DISALLOW_ADD_USER) }           // adding users
        runCatching { d.setUninstallBlocked(a, context.packageName, true) }              // Family Shield cannot be uninstalled
        // Allow screen pinning (lock task) for the app.
        runCatching { d.setLockTaskPackages(a, arrayOf(context.packageName)) }
        // Status bar disabled.
        runCatching { d.setStatusBarDisabled(a, true) }
        // GPS/location always on.
        forceLocationOn(context)
        // No managing of apps.
        runCatching { d.addUserRestriction(a, UserManager.DISALLOW_APPS_CONTROL) }
        // Factory reset protection (FRP).
        applyFactoryResetProtection(context)
    }

    /**
     * Forces location ON and forbids the child to turn it OFF.
     *  • DISALLOW_CONFIG_LOCATION — the "Location" item in Settings is unavailable.
     *  • And (Android 11+) setLocationEnabled(true) — switch it on if it was off.
     */
    fun forceLocationOn(context: Context) {
        val d = dpm(context)
        val a = admin(context)
        if (!d.isDeviceOwnerApp(context.packageName)) return
        runCatching { d.addUserRestriction(a, UserManager.DISALLOW_CONFIG_LOCATION) }
        // setLocationEnabled exists only from Android 11 (R); on older versions only the
        // restriction is added, and location is not switched on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { d.setLocationEnabled(a, true) }
        }
    }

    /**
     * Turns factory reset protection on: after a full wipe the device asks for
     * one of the listed Google accounts.
     */
    fun applyFactoryResetProtection(context: Context, accounts: List<String> = emptyList()) {
        // FactoryResetProtectionPolicy exists only from Android 12 (S); on older versions this
        // silently does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val d = dpm(context)
        if (!d.isDeviceOwnerApp(context.packageName)) return
        runCatching {
            // An empty accounts list, the default, still enables protection with no listed
            // accounts.
            val policy = FactoryResetProtectionPolicy.Builder()
                .setFactoryResetProtectionAccounts(accounts)
                .setFactoryResetProtectionEnabled(true)
                .build()
            d.setFactoryResetProtectionPolicy(admin(context), policy)
        }
    }

    /**
     * Disables protection and clears the account list, the reverse of applyFactoryResetProtection.
     */
    private fun clearFactoryResetProtection(context: Context) {
        val d = dpm(context)
        if (!d.isDeviceOwnerApp(context.packageName)) return
        runCatching {
            val policy = FactoryResetProtectionPolicy.Builder()
                .setFactoryResetProtectionAccounts(emptyList())
                .setFactoryResetProtectionEnabled(false)
                .build()
            d.setFactoryResetProtectionPolicy(admin(context), policy)
        }
    }

    /** Turns maximum protection off. */
    fun clearMaxProtection(context: Context) {
        val d = dpm(context)
        val a = admin(context)
        // Same device owner guard as applyMaxProtection; clearing needs the same rights that
        // applying needed.
        if (!d.isDeviceOwnerApp(context.packageName)) return

        runCatching { d.clearUserRestriction(a, UserManager.DISALLOW_FACTORY_RESET) }
        runCatching { d.clearUserRestriction(a, UserManager.DISALLOW_SAFE_BOOT) }
        runCatching { d.clearUserRestriction(a, UserManager.DISALLOW_DEBUGGING_FEATURES) }
        runCatching { d.clearUserRestriction(a, UserManager.DISALLOW_ADD_USER) }
        runCatching { d.setUninstallBlocked(a, context.packageName, false) }
        // An empty array removes this package from lock task packages, undoing the allow-list set
        // in applyMaxProtection.
        runCatching { d.setLockTaskPackages(a, emptyArray()) }
        runCatching { d.setStatusBarDisabled(a, false) }
        runCatching { d.clearUserRestriction(a, UserManager.DISALLOW_CONFIG_LOCATION) }
        runCatching { d.clearUserRestriction(a, UserManager.DISALLOW_APPS_CONTROL) }
        // clearFactoryResetProtection has no version check of its own; this one keeps the API 31
        // type from being touched on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { clearFactoryResetProtection(context) }
        }
    }

    /**
     * "Remove and disable": clears ALL restrictions, device ownership and admin
     * rights.
     */
    fun releaseAndSelfRemove(context: Context) {
        // Restrictions are cleared first because clearMaxProtection returns early once the app
        // stops being device owner, so reversing the order would leave every restriction in place.
        clearMaxProtection(context)
        val d = dpm(context)
        // Give up device ownership (Device Owner only).
        runCatching {
            if (d.isDeviceOwnerApp(context.packageName)) {
                d.clearDeviceOwnerApp(context.packageName)
            }
        }
        // Remove the Device Admin rights.
        runCatching {
            // Runs after clearDeviceOwnerApp so the admin is removed last; each step has its own
            // runCatching, so a failure in one does not skip the next.
            if (isAdminActive(context)) d.removeActiveAdmin(admin(context))
        }
    }

    /** Whether the app may use screen pinning (true for Device Owner). */
    fun canLockTask(context: Context): Boolean = isDeviceOwner(context)
}
