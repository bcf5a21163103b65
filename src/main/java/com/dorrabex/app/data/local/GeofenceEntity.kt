package com.dorrabex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Safe zone (geofence). lastInside: -1 unknown, 0 outside, 1 inside. */
@Entity(tableName = "geofence")
data class GeofenceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusMeters: Float = 150f,
    val lastInside: Int = -1,
    val createdAt: Long = System.currentTimeMillis(),
)
