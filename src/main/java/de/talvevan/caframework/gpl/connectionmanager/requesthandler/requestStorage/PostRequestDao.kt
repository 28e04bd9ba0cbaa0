/*
 * Declares the queries Room runs on the stored request table: reading rows oldest first, counting
 * them, inserting or updating one row, and deleting rows by payload or by age.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface PostRequestDao {

    @get:Query("SELECT * FROM postrequestrecord ORDER BY timestamp")
    val records: List<PostRequestRecord>

    @Query("SELECT COUNT(*) FROM postrequestrecord")
    fun requestCount(): Int

    @Query("SELECT * FROM postrequestrecord ORDER BY timestamp LIMIT 1")
    fun earliestRequest(): PostRequestRecord

    @Insert
    fun insert(event: PostRequestRecord)

    @Update
    fun update(record: PostRequestRecord)

    /**
     * Removes every row whose payload text matches, so duplicates with equal payloads all go at
     * once.
     */
    @Query("DELETE FROM postrequestrecord WHERE data = :data")
    fun deleteByData(data: String)

    // By default drops requests older than one day
    @Query("DELETE FROM postrequestrecord where timestamp < :time")
    fun deleteOldRequests(time: Long = System.currentTimeMillis() - 86400000)
}
