/*
 * Room database over eight tables, exposing one DAO per table through a process-wide singleton
 * built by get, so all callers share one instance and its change notifications.
 */
package com.dorrabex.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        ContactEntity::class,
        WebEventEntity::class,
        AlertEntity::class,
        LocationEntity::class,
        GeofenceEntity::class,
        AppRuleEntity::class,
        ScheduleEntity::class,
        TaskEntity::class,
    ],
    version = 8,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun webEventDao(): WebEventDao
    abstract fun alertDao(): AlertDao
    abstract fun locationDao(): LocationDao
    abstract fun geofenceDao(): GeofenceDao
    abstract fun appRuleDao(): AppRuleDao
    abstract fun scheduleDao(): ScheduleDao
    abstract fun taskDao(): TaskDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second null
         * check inside synchronized stops two threads building two instances.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "family_shield.db",
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
