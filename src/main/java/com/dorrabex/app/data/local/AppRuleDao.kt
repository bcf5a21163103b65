/*
 * Room queries over per-app rules keyed by package name: a label-sorted flow for display plus
 * suspend lookups for one package, blocked rules, schedule exemptions or all rules.
 */
package com.dorrabex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AppRuleDao {
    @Query("SELECT * FROM app_rule ORDER BY appLabel")
    fun observeAll(): Flow<List<AppRuleEntity>>

    @Query("SELECT * FROM app_rule WHERE packageName = :pkg LIMIT 1")
    suspend fun getRule(pkg: String): AppRuleEntity?

    @Query("SELECT * FROM app_rule WHERE blocked = 1")
    suspend fun getBlocked(): List<AppRuleEntity>

    /**
     * Returns false when no row exists, so unknown packages count as not blocked.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM app_rule WHERE packageName = :pkg AND blocked = 1)")
    suspend fun isBlocked(pkg: String): Boolean

    @Query("SELECT * FROM app_rule")
    suspend fun getAll(): List<AppRuleEntity>

    @Query("SELECT * FROM app_rule WHERE bypassSchedule = 1")
    suspend fun getBypass(): List<AppRuleEntity>

    /**
     * REPLACE deletes any row with the same package name and inserts the new one, so this serves
     * for both create and edit.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rule: AppRuleEntity)
}
