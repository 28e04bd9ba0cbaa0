package de.talvevan.caframework.storage.locations

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * This class represents the Room database for storing location entries.
 */
@Database(entities = [CALocationRecord::class], version = 4, exportSchema = true)
abstract class CALocationDatabase : RoomDatabase() {

    /**
     * Abstract method to access the DAO
     */
    abstract fun locationDataDao(): CALocationDataDao

    /**
     * Holds the one database instance shared by every caller in the process.
     */
    companion object {
        // Cached database instance, volatile so all threads see the latest value
        @Volatile
        private var instance: CALocationDatabase? = null

        /**
         * Get an instance of the CALocationDatabase.
         *
         * @param context The application context.
         * @return The CALocationDatabase instance.
         */
        fun getDatabase(context: Context): CALocationDatabase {
            // If the instance is not null, return it; otherwise, create the instance
            return instance ?: synchronized(this) {
                // With fallbackToDestructiveMigration, a version change without a migration drops
                // and recreates the tables, so stored locations are lost.
                val database = instance ?: Room.databaseBuilder(
                    context,
                    CALocationDatabase::class.java,
                    "Locations_db"
                ).fallbackToDestructiveMigration().build()
                // Stored before returning so later calls skip the lock.
                instance = database
                database
            }
        }
    }
}
