package de.talvevan.caframework.sfl.motionclassifier.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Database to store  [CAClassificationEvent] objects.
 *
 */
@Database(entities = [CAClassificationEvent::class, CATriplegRecord::class, CATriplegCoordinateRecord::class], version = 3)
@TypeConverters(Converters::class)
abstract class CAMotionClassifierDatabase : RoomDatabase(){

    abstract fun classificationEventDao(): CAMotionClassifierDao

    companion object {

        // Singleton instance of the database.
        @Volatile
        private var INSTANCE: CAMotionClassifierDatabase? = null

        fun getDatabase(context: Context): CAMotionClassifierDatabase {
            // if the INSTANCE is not null, then return it,
            // if it is, then create the database
            return INSTANCE ?: synchronized(this) {

                // create a new database instance
                val builder = Room.databaseBuilder(
                        context,
                        CAMotionClassifierDatabase::class.java,
                        "classification_event_database"
                )

                // use a truncating rollback journal instead of WAL mode
                builder.setJournalMode(RoomDatabase.JournalMode.TRUNCATE)

                // Without a migration, a schema version change drops and recreates every table, so
                // all stored data is lost.
                val instance = builder.fallbackToDestructiveMigration()
                    .build()

                // return instance
                INSTANCE = instance
                // The last expression of the synchronized block is its result.
                instance
            }
        }

    }


}
