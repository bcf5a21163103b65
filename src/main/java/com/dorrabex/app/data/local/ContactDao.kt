/*
 * Room access to saved contacts: a name-sorted flow for display, a one-shot list, plus insert and
 * delete.
 */
package com.dorrabex.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Query("SELECT * FROM contact ORDER BY name")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contact")
    suspend fun getAll(): List<ContactEntity>

    @Insert
    suspend fun insert(contact: ContactEntity)

    /**
     * Room deletes by primary key, so the passed object needs only a matching id.
     */
    @Delete
    suspend fun delete(contact: ContactEntity)
}
