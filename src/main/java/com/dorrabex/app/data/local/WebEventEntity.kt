package com.dorrabex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One visited domain; flagged marks a domain worth the parent's attention. */
@Entity(tableName = "web_event")
data class WebEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val domain: String,
    val url: String = "",
    val appPackage: String = "",
    val flagged: Boolean = false,
    val blocked: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
