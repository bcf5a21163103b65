package com.dorrabex.app.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * Sends the child back to the Home screen whenever a blocked app comes to the front.
 * The blocked set comes from [BlockedAppsCache]; this app itself is never blocked.
 */
class AppBlockerAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window state changes mean an app came to the front; all other event types are
        // ignored.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // Keeps this app's own screens reachable even if its package is in the blocked set.
        if (pkg == packageName) return
        if (BlockedAppsCache.isBlocked(pkg)) {
            performGlobalAction(GLOBAL_ACTION_HOME)
        }
    }

    override fun onInterrupt() {}
}
