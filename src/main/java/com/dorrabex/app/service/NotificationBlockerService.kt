package com.dorrabex.app.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Cancels notifications that the parent's notification rules block: while "block all" is on,
 * only the allowed packages (and this app) may post.
 */
class NotificationBlockerService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val n = sbn ?: return
        // This app's own notifications, such as the task-submitted one, are never cancelled, even
        // while "block all" is on.
        if (n.packageName == packageName) return
        if (BlockedAppsCache.isNotificationBlocked(n.packageName)) {
            // The listener may already be unbound when the notification arrives.
            runCatching { cancelNotification(n.key) }
        }
    }
}
