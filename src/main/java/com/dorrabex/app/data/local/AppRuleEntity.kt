package com.dorrabex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Reglas de bloqueo por aplicación. */
@Entity(tableName = "app_rule")
data class AppRuleEntity(
    @PrimaryKey val packageName: String,
    val appLabel: String,
    val blocked: Boolean = false,
    /** Si es true, esta app queda exenta del programador de acceso. */
    val bypassSchedule: Boolean = false,
)
