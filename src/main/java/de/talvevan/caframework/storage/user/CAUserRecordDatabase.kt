/*
 * Declares the Room database for user records and a process-wide accessor that builds it once.
 */
package de.talvevan.caframework.storage.user

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The Room database holding the [CAUserRecord] entries (table user_records).
 */
@Database(entities = [CAUserRecord::class], version = 1, exportSchema = false)
abstract class CAUserRecordDatabase : RoomDatabase() {

    abstract fun userRecordDao(): CAUserRecordDao

    companion object {
        @Volatile
        private var instance: CAUserRecordDatabase? = null

        /**
         * Returns the one database instance of the process, built on the first call.
         */
        fun getDatabase(context: Context): CAUserRecordDatabase {
            // The unlocked read skips the lock once the instance exists, and the second read
            // inside it keeps two threads from building twice; later calls ignore their context.
            // The application context keeps the instance from holding an Activity.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CAUserRecordDatabase::class.java,
                    "user_records"
                ).build().also { instance = it }
            }
        }
    }
}
