package com.dorrabex.app.ui.common

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.dorrabex.app.service.AppBlockerAccessibilityService
import com.dorrabex.app.service.DeviceProtectionManager
import com.dorrabex.app.service.DorraBexAdminReceiver
import com.dorrabex.app.service.NotificationBlockerService

/** Whether the app-blocking accessibility service is switched on in the system settings. */
fun isAccessibilityEnabled(context: Context): Boolean =
    secureListHas(context, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ComponentName(context, AppBlockerAccessibilityService::class.java))

/** Whether the notification listener has been granted notification access. */
fun isNotificationAccessEnabled(context: Context): Boolean =
    secureListHas(context, "enabled_notification_listeners",
        ComponentName(context, NotificationBlockerService::class.java))

fun isDeviceAdminActive(context: Context): Boolean =
    runCatching { DeviceProtectionManager.isAdminActive(context) }.getOrDefault(false)

/** System screen that asks the user to make [DorraBexAdminReceiver] a device admin. */
fun deviceAdminIntent(context: Context): Intent =
    Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(context, DorraBexAdminReceiver::class.java))
        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
            "Stops the app being uninstalled until a parent turns protection off.")

/** The setting holds ':'-separated flattened component names, in long or short form. */
private fun secureListHas(context: Context, key: String, component: ComponentName): Boolean {
    val value = Settings.Secure.getString(context.contentResolver, key) ?: return false
    return value.split(':').any { ComponentName.unflattenFromString(it.trim()) == component }
}
