/*
 * Builds one process-wide Room database file named post_requests that holds the request table and
 * its map converter. getDatabase uses double-checked locking: a volatile read on the fast path,
 * then a second check inside synchronized, so two threads racing on first use cannot build two
 * instances.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [PostRequestRecord::class], version = 1, exportSchema = false)
@TypeConverters(PostRequestConverter::class)
abstract class PostRequestDatabase : RoomDatabase() {

    abstract fun postRequestDao(): PostRequestDao

    companion object {
        @Volatile
        private var INSTANCE: PostRequestDatabase? = null
        fun getDatabase(context: Context): PostRequestDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context,
                    PostRequestDatabase::class.java,
                    "post_requests"
                )
                    .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                    .addTypeConverter(PostRequestConverter())
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
