/*
 * Runs one heartbeat send as WorkManager background work: doWork moves to the IO dispatcher and
 * returns the Result that HeartbeatSendLambda yields for this worker.
 */
package de.talvevan.caframework.gpl.authenticationmanager

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CAHeartbeatRequestWorker(
        appContext: Context,
        workerParams: WorkerParameters
        ) : CoroutineWorker(appContext, workerParams) {

    /**
     * Doing the actual work for the CAHeartbeatRequestWorker
     * @return the result of HeartbeatSendLambda
     */

    override suspend fun doWork(): Result {
        // Blocking network or disk work stays off the caller's thread.
        return withContext(Dispatchers.IO) {
            return@withContext HeartbeatSendLambda(this@CAHeartbeatRequestWorker)()
        }
    }
}
