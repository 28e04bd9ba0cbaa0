/*
 * Implements the user-record storage on a Room DAO. Methods taking a plain TAG hash it with
 * SHA-256 and Base64 before querying, so they match records stored with a hashed TAG.
 */
package de.talvevan.caframework.storage

import android.content.Context
import android.util.Base64
import de.talvevan.caframework.storage.user.CAUserRecord
import de.talvevan.caframework.storage.user.CAUserRecordDatabase
import de.talvevan.caframework.storage.user.CAUserStatistics
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * [CAStorageManager] on the user_records Room database. Records carry the local TAG hashed
 * (SHA-256, Base64), as the user registrar hands it in.
 */
class CAStorageManagerImpl(context: Context) : CAStorageManager {

    /**
     * Fetched once when the object is built and shared by all methods.
     */
    private val dao = CAUserRecordDatabase.getDatabase(context).userRecordDao()

    override val lastUserRecord: Flow<CAUserRecord?>
        get() = dao.getLastUserRecordFlow()

    override suspend fun storeUserId(userId: String, hashedTag: String) {
        dao.insert(CAUserRecord().apply {
            this.userId = userId
            localTAG = hashedTag
            // Stamped at insert time from the system clock.
            createdAt = System.currentTimeMillis()
        })
    }

    /**
     * Null when the last-record query finds nothing.
     */
    override suspend fun getCurrentUserId(): String? = getCurrentUserRecord()?.userId

    override suspend fun getCurrentUserRecord(): CAUserRecord? =
        withContext(Dispatchers.IO) { dao.getLastUserRecord() }

    override suspend fun getUserIds(): MutableList<String> =
        dao.getUserRecords().mapTo(ArrayList()) { it.userId }

    override suspend fun getUserIdsByLocalTAG(hashedTag: String): MutableList<String> =
        dao.getUserRecords(hashedTag).mapTo(ArrayList()) { it.userId }

    override suspend fun deleteUserRecords() = dao.deleteAll()

    override suspend fun deleteUserRecordsByLocalTag(hashedTag: String) =
        dao.deleteUserRecordsByLocalTag(hashedTag)

    /**
     * Hashes the plain TAG here so it matches the hashed values stored by storeUserId.
     */
    override suspend fun getUserStatsByLocalTAG(localTag: String): List<CAUserStatistics> =
        dao.getUserRecords(hash(localTag)).map { it.userStats }

    override suspend fun incrementCrowdLocationFixesSentOut(count: Int) {
        // Does nothing when no user record exists.
        val record = getCurrentUserRecord() ?: return
        // Changes the loaded copy, then writes the whole record back.
        record.userStats.crowdLocationFixesSentOut += count
        withContext(Dispatchers.IO) { dao.update(record) }
    }

    override suspend fun markServerContainsUserData(containsData: Boolean, localTag: String) {
        val records = dao.getUserRecords(hash(localTag))
        // Each matching record is updated on its own, and an empty list updates nothing.
        withContext(Dispatchers.IO) {
            records.forEach {
                it.userStats.serverContainsUserData = containsData
                dao.update(it)
            }
        }
    }

    /**
     * Base64.DEFAULT ends the text with a line break. A stored hash matches only if it was encoded
     * the same way.
     */
    private fun hash(localTag: String): String = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(localTag.toByteArray(Charsets.UTF_8)),
        Base64.DEFAULT
    )
}
