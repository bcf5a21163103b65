package com.dorrabex.app.service

import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.UserManager

/**
 * Управляет правами принудительной защиты устройства (см. [DorraBexAdminReceiver]).
 *
 * Два уровня:
 *  • Device Admin — lockNow.
 *  • Device Owner — закрепление на экране, запрет удаления, статус-бар, ограничения
 *    пользователя/сброса. Без него эти вызовы тихо ничего не делают.
 */
object DeviceProtectionManager {

    /**
     * A new lookup on each call, so this object keeps no Context.
     */
    private fun dpm(context: Context): DevicePolicyManager =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private fun admin(context: Context): ComponentName =
        ComponentName(context, DorraBexAdminReceiver::class.java)

    /** Активны ли права администратора (признак прав Device Admin). */
    fun isAdminActive(context: Context): Boolean =
        dpm(context).isAdminActive(admin(context))

    /** Является ли приложение владельцем устройства (Device Owner). */
    fun isDeviceOwner(context: Context): Boolean =
        dpm(context).isDeviceOwnerApp(context.packageName)

    /** Мгновенно блокирует экран. true, если блокировку удалось выполнить. */
    fun lockNow(context: Context): Boolean = runCatching {
        // An inactive admin returns false without calling lockNow, and any exception thrown by the
        // call also becomes false.
        if (!isAdminActive(context)) false
        else { dpm(context).lockNow(); true }
    }.getOrDefault(false)

    /** Включить максимальную защиту (требует Device Owner). */
    fun applyMaxProtection(context: Context) {
        val d = dpm(context)
        val a = admin(context)
        // Without device owner rights every call below would fail, so nothing is applied; each
        // runCatching swallows its own failure, so one rejected restriction does not stop the
        // rest.
        if (!d.isDeviceOwnerApp(context.packageName)) return

        // Запрет заводского сброса и загрузки в безопасном режиме.
        runCatching { d.addUserRestriction(a, UserManager.DISALLOW_FACTORY_RESET) }
        runCatching { d.addUserRestriction(a, UserManager.DISALLOW_SAFE_BOOT) }
        runCatching { d.addUserRestriction(a, UserManager.DISALLOW_DEBUGGING_FEATURES) } // отладка / adb
        runCatching { d.addUserRestriction(a, UserManager.DISALLOW_ADD_USER) }           // добавление пользователей
        runCatching { d.setUninstallBlocked(a, context.packageName, true) }              // нельзя удалить Семейный щит
        // Разрешить закрепление на экране (lock task) для приложения.
        runCatching { d.setLockTaskPackages(a, arrayOf(context.packageName)) }
        // Статус-бар отключён.
        runCatching { d.setStatusBarDisabled(a, true) }
        // GPS/геолокация всегда включена.
        forceLocationOn(context)
        // Запрет управления приложениями.
        runCatching { d.addUserRestriction(a, UserManager.DISALLOW_APPS_CONTROL) }
        // Защита от сброса к заводским настройкам (FRP).
        applyFactoryResetProtection(context)
    }

    /**
     * Принудительно ВКЛЮЧАЕТ геолокацию и запрещает ребёнку её ВЫКЛЮЧАТЬ.
     *  • DISALLOW_CONFIG_LOCATION — пункт «Геолокация» в настройках недоступен.
     *  • И (Android 11+) setLocationEnabled(true) — включить, если была выключена.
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
     * Включает защиту от заводского сброса: при полном форматировании устройство
     * потребует авторизации одного из перечисленных Google-аккаунтов.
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

    /** Снять максимальную защиту. */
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
        // Also checked inside clearFactoryResetProtection through the class; this check keeps the
        // API 31 type from being touched on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { clearFactoryResetProtection(context) }
        }
    }

    /**
     * «Удалить и отключить»: снимает ВСЕ запреты, владение устройством и права
     * администратора.
     */
    fun releaseAndSelfRemove(context: Context) {
        // Restrictions are cleared first because clearMaxProtection returns early once the app
        // stops being device owner, so reversing the order would leave every restriction in place.
        clearMaxProtection(context)
        val d = dpm(context)
        // Снять владение устройством (только у Device Owner).
        runCatching {
            if (d.isDeviceOwnerApp(context.packageName)) {
                d.clearDeviceOwnerApp(context.packageName)
            }
        }
        // Снять права Device Admin.
        runCatching {
            // Runs after clearDeviceOwnerApp so the admin is removed last; each step has its own
            // runCatching, so a failure in one does not skip the next.
            if (isAdminActive(context)) d.removeActiveAdmin(admin(context))
        }
    }

    /** Может ли приложение использовать режим закрепления (true для Device Owner). */
    fun canLockTask(context: Context): Boolean = isDeviceOwner(context)
}
