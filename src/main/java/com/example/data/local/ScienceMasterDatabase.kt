/*
 * Declares the Room database over the bookmark and notification tables, and hands out one shared
 * instance from which callers get the DAO.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [BookmarkEntity::class, NotificationEntity::class], version = 3, exportSchema = false)
abstract class ScienceMasterDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao

    companion object {
        /**
         * Volatile lets a thread that reads INSTANCE outside the lock see an instance another
         * thread has already published.
         */
        @Volatile
        private var INSTANCE: ScienceMasterDatabase? = null

        fun getInstance(context: Context): ScienceMasterDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-check under the lock so only one instance is ever built
                INSTANCE ?: run {
                    // Uses the application context, so the shared instance does not keep an
                    // Activity alive.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        ScienceMasterDatabase::class.java,
                        "science_master_db"
                    )
                        .build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
