package de.talvevan.caframework.storage.user

import kotlinx.coroutines.flow.Flow

/**
 * Primary access to interact with the [CAUserRecord] DB Entity.
 */
interface CAUserRecordDao {

    suspend fun insert(userRecord: CAUserRecord)

    /**
     * Unlike insert, this is not suspending and runs on the calling thread.
     */
    fun update(record: CAUserRecord)

    /** Delete a specific [CAUserRecord] */
    suspend fun delete(userRecord: CAUserRecord)

    /** Query all entries of type [CAUserRecord] */
    suspend fun getUserRecords(): List<CAUserRecord>

    /** Get the last entry of type [CAUserRecord] */
    fun getLastUserRecord(): CAUserRecord?

    /** Query all entries of type [CAUserRecord] which are tagged with the specific [localTag] */
    suspend fun getUserRecords(localTag: String): List<CAUserRecord>

    /** Delete all entries of type [CAUserRecord] */
    suspend fun deleteAll()

    /**
     * Unlike getLastUserRecord, the element type is non-null, so no null is emitted.
     */
    fun getLastUserRecordFlow(): Flow<CAUserRecord>

    /** Delete all entries of type [CAUserRecord] which are tagged with the specific [tag] */
    suspend fun deleteUserRecordsByLocalTag(tag: String)

}
