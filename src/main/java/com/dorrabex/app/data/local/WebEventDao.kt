/*
 * Room access to visited-domain events. It offers live newest-first streams of all events and of
 * flagged ones, a live flagged count, single inserts, and a clear that empties the table.
 */
package com.dorrabex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WebEventDao {
    @Query("SELECT * FROM web_event ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<WebEventEntity>>

    @Query("SELECT * FROM web_event WHERE flagged = 1 ORDER BY createdAt DESC")
    fun observeFlagged(): Flow<List<WebEventEntity>>

    /**
     * Room emits a new count each time the web_event table changes, so a badge bound to this stays
     * current.
     */
    @Query("SELECT COUNT(*) FROM web_event WHERE flagged = 1")
    fun observeFlaggedCount(): Flow<Int>

    @Insert
    suspend fun insert(event: WebEventEntity)

    @Query("DELETE FROM web_event")
    suspend fun clear()
}
