/*
 * Room row for a contact name and number; id 0 lets Room assign the key on insert.
 */
package com.dorrabex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contact")
data class ContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val number: String,
    val createdAt: Long = System.currentTimeMillis(),
)
