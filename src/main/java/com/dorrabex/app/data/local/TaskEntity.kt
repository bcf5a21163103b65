package com.dorrabex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * remoteId 0 marks a task saved offline that the backend has never seen.
 * status: "pending", "submitted" or "approved".
 */
@Entity(tableName = "task")
data class TaskEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val remoteId: Int = 0,
    val title: String,
    val detail: String = "",
    val rewardPackage: String = "",
    val status: String = "pending",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
