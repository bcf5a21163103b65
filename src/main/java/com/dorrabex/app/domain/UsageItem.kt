package com.dorrabex.app.domain

import android.graphics.drawable.Drawable

/** Foreground time of one app today. */
data class UsageItem(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    val totalTimeMs: Long,
)
