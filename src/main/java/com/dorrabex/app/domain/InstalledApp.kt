package com.dorrabex.app.domain

import android.graphics.drawable.Drawable

/** An app on the device (or, for a parent, on the child's device, then without icon). */
data class InstalledApp(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    val system: Boolean,
    val blocked: Boolean = false,
)
