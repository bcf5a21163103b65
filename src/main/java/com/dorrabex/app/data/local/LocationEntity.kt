/*
 * Room row for one recorded position; id 0 lets Room assign the key, and accuracy defaults to 0
 * when none is given.
 */
package com.dorrabex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "location")
data class LocationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lat: Double,
    val lon: Double,
    val accuracy: Float = 0f,
    val createdAt: Long = System.currentTimeMillis(),
)
