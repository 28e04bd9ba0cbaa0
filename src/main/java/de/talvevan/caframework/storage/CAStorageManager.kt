/*
 * Interface for storing and querying user records. Each record links a server-issued user id to a
 * hashed local TAG. Lookups and deletions filter by the hashed TAG, while the statistics calls
 * take the plain TAG. The "current" user is whatever record the implementation returns as the last
 * one.
 */
package de.talvevan.caframework.storage

import de.talvevan.caframework.storage.user.CAUserRecord
import de.talvevan.caframework.storage.user.CAUserStatistics
import kotlinx.coroutines.flow.Flow

/**
 * Local storage of the user records: the user ids issued by the server, each with the hashed
 * local TAG it was issued for, its creation time and its usage statistics.
 */
interface CAStorageManager {

    /** The newest user record, emitted again on each change. */
    val lastUserRecord: Flow<CAUserRecord?>

    /**
     * Expects the TAG already hashed. Each call adds a new record.
     */
    suspend fun storeUserId(userId: String, hashedTag: String)

    /**
     * Null when no record is stored.
     */
    suspend fun getCurrentUserId(): String?

    suspend fun getCurrentUserRecord(): CAUserRecord?

    suspend fun getUserIds(): MutableList<String>

    /**
     * Takes the hashed TAG, unlike the statistics calls below.
     */
    suspend fun getUserIdsByLocalTAG(hashedTag: String): MutableList<String>

    suspend fun deleteUserRecords()

    /**
     * Takes the hashed TAG as it was stored.
     */
    suspend fun deleteUserRecordsByLocalTag(hashedTag: String)

    /** The statistics of the records of the given (plain) local TAG. */
    suspend fun getUserStatsByLocalTAG(localTag: String): List<CAUserStatistics>

    /** Adds [count] to the crowd location fixes sent out by the current user. */
    suspend fun incrementCrowdLocationFixesSentOut(count: Int)

    /** Sets whether the server holds data of the users of the given (plain) local TAG. */
    suspend fun markServerContainsUserData(containsData: Boolean, localTag: String)
}
