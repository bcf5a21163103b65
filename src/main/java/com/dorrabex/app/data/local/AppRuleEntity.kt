package com.dorrabex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Per-app block rules. */
@Entity(tableName = "app_rule")
data class AppRuleEntity(
    @PrimaryKey val packageName: String,
    val appLabel: String,
    val blocked: Boolean = false,
    /** If true, this app is exempt from the access schedule. */
    val bypassSchedule: Boolean = false,
)
