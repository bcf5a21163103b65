package com.dorrabex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationDao {
    /**
     * Has no LIMIT: it emits every stored location, newest first.
     */
    @Query("SELECT * FROM location ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<LocationEntity>>

    @Insert
    suspend fun insert(location: LocationEntity)

    @Query("DELETE FROM location")
    suspend fun clear()
}
