/*
 * Room row for one alert; type holds one of the string constants below, id 0 lets Room assign a
 * key on insert, and createdAt defaults to the moment the object is built.
 */
package com.dorrabex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "alert")
data class AlertEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** web, schedule, tamper, geo, call, sos, connectivity, install, battery, task */
    val type: String,
    val title: String,
    val detail: String = "",
    val read: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
) {
    companion object {
        const val TYPE_WEB = "web"
        const val TYPE_SCHEDULE = "schedule"
        const val TYPE_TAMPER = "tamper"
        const val TYPE_GEO = "geo"
        const val TYPE_CALL = "call"
        const val TYPE_SOS = "sos"
        const val TYPE_CONNECTIVITY = "connectivity"
        const val TYPE_INSTALL = "install"
        const val TYPE_BATTERY = "battery"
        const val TYPE_TASK = "task"
    }
}
