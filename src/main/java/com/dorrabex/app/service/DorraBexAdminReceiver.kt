package com.dorrabex.app.service

import android.app.admin.DeviceAdminReceiver

/**
 * Device admin component of the child device; [DeviceProtectionManager] uses it to lock the screen
 * and, as device owner, to apply and release the protection restrictions.
 */
class DorraBexAdminReceiver : DeviceAdminReceiver()
