package com.dorrabex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A downtime window. Minutes count from local midnight; end may be before start for a window that
 * wraps past midnight. days holds seven '0'/'1' flags, Sunday first.
 */
@Entity(tableName = "schedule")
data class ScheduleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val startMinutes: Int,
    val endMinutes: Int,
    val days: String,
    val enabled: Boolean = true,
)
