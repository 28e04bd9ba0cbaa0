/*
 * Wraps the DAO in suspend functions that each switch to the IO dispatcher, so callers can queue,
 * list, count, update and delete stored POST requests from any coroutine without blocking the main
 * thread. Requests are matched by their payload text, not by id.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage

import android.content.Context
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PostRequestStorage(private val context: Context) {

    private val recordDao: PostRequestDao = PostRequestDatabase.getDatabase(context).postRequestDao()

    suspend fun getEarliestRequest() = withContext(Dispatchers.IO) {
        recordDao.earliestRequest()
    }

    suspend fun getAllRequests() = withContext(Dispatchers.IO) {
        recordDao.records.map { it.getRequest() }
    }

    suspend fun getPendingRequestsCount() = withContext(Dispatchers.IO) {
        recordDao.requestCount()
    }

    suspend fun deleteRequest(request: CARequest) = withContext(Dispatchers.IO) {
        recordDao.deleteByData(request.customData.toString())
    }

    suspend fun deleteOldRequests() = withContext(Dispatchers.IO) {
        recordDao.deleteOldRequests()
    }

    /**
     * Deleting rows with the same payload before inserting keeps at most one stored copy of each
     * payload, with a fresh timestamp.
     */
    suspend fun saveRequest(request: CARequest) = withContext(Dispatchers.IO) {
        recordDao.deleteByData(request.customData.toString())
        recordDao.insert(PostRequestRecord.create(request))
    }

    /**
     * Clears all tables of the shared database instance.
     */
    suspend fun clearAll() = withContext(Dispatchers.IO) {
        PostRequestDatabase.getDatabase(context).clearAllTables()
    }

    suspend fun update(record: PostRequestRecord) = withContext(Dispatchers.IO) {
        recordDao.update(record)
    }
}
