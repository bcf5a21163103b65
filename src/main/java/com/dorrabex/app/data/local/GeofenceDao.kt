/*
 * Room access to geofence zones: a creation-ordered flow, a one-shot list and writes, where
 * setInside records a zone's last inside state without rewriting the rest.
 */
package com.dorrabex.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GeofenceDao {
    @Query("SELECT * FROM geofence ORDER BY createdAt")
    fun observeAll(): Flow<List<GeofenceEntity>>

    @Query("SELECT * FROM geofence")
    suspend fun getAll(): List<GeofenceEntity>

    @Insert
    suspend fun insert(zone: GeofenceEntity)

    @Update
    suspend fun update(zone: GeofenceEntity)

    /**
     * Takes an Int, so any of the zone's inside states can be written, touching only that column.
     */
    @Query("UPDATE geofence SET lastInside = :inside WHERE id = :id")
    suspend fun setInside(id: Long, inside: Int)

    @Delete
    suspend fun delete(zone: GeofenceEntity)
}
