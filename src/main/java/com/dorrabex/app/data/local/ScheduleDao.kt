/*
 * Room access to schedules: a start-sorted flow, a one-shot list and writes, where upsert returns
 * the row id and deleteAll wipes the table.
 */
package com.dorrabex.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ScheduleDao {
    /**
     * Ordered by startMinutes only, so schedules with equal starts come back in no fixed order.
     */
    @Query("SELECT * FROM schedule ORDER BY startMinutes")
    fun observeAll(): Flow<List<ScheduleEntity>>

    @Query("SELECT * FROM schedule")
    suspend fun getAll(): List<ScheduleEntity>

    /**
     * Returns the inserted row id; with REPLACE a row with a matching primary key is deleted and
     * reinserted rather than updated in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(schedule: ScheduleEntity): Long

    @Update
    suspend fun update(schedule: ScheduleEntity)

    @Delete
    suspend fun delete(schedule: ScheduleEntity)

    @Query("DELETE FROM schedule")
    suspend fun deleteAll()
}
