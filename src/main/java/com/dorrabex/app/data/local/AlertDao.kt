/*
 * Room access to the alert table: flows re-emit the newest-first list and unread count on each
 * change, while suspend calls insert, mark read or clear.
 */
package com.dorrabex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AlertDao {
    @Query("SELECT * FROM alert ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<AlertEntity>>

    @Query("SELECT COUNT(*) FROM alert WHERE read = 0")
    fun observeUnreadCount(): Flow<Int>

    @Insert
    suspend fun insert(alert: AlertEntity)

    /**
     * Room stores read as 0 or 1, so only unread rows are touched.
     */
    @Query("UPDATE alert SET read = 1 WHERE read = 0")
    suspend fun markAllRead()

    @Query("DELETE FROM alert")
    suspend fun clear()
}
