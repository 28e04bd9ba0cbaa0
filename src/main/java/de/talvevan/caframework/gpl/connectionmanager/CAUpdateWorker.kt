/*
 * Runs one background update step for WorkManager. It rebuilds an update request from the work
 * input, records the request time through the authentication manager and queues the request on the
 * connection manager with its update result listener.
 */
package de.talvevan.caframework.gpl.connectionmanager

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import de.talvevan.caframework.CAManager
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManagerImpl

import timber.log.Timber

class CAUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {

        val caManager = CAManager.instance
        val caConnectionManager = caManager?.connectionManager as CAConnectionManagerImpl?
        Timber.d("doWork(): connectionManager:[$caConnectionManager] inputData:[$inputData]")

        var request: CAUpdateRequest?
        val isCommandModeActive = inputData.getBoolean("isCommandModeActive", false)
        val updateUrl: String? = inputData.getString("updateUrl")
        val etag: String? = inputData.getString("etag")
        val lastModified: String? = inputData.getString("lastModified")
        val licenseKey: String? = inputData.getString("licenseKey")
        val userKey: String? = inputData.getString("userKey")
        val sharedSecret: String? = inputData.getString("sharedSecret")
        // Only in command mode are userKey and sharedSecret passed on; otherwise they are read but
        // unused.
        if (isCommandModeActive) {
            request =
                CAUpdateRequest(updateUrl, etag, lastModified, licenseKey, userKey, sharedSecret)

        } else {
            request = CAUpdateRequest(updateUrl, etag, lastModified, licenseKey)
        }

        // With no connection manager, nothing is stored or queued. The time is saved in seconds as
        // a Double, so 1500 ms becomes 1.5.
        caConnectionManager?.let {
            // store time of latest update request
            (CAManager.authenticationManager as CAAuthenticationManagerImpl).setSerializableObject(
                it,
                "KEY_LAST_UPDATE_REQUEST_TIME",
                System.currentTimeMillis() / 1000.0
            )

            it.connectionManagerUpdateHandler?.updateResultRequestListener?.let { listener ->
                it.addCAExternalRequest(request, listener)
            }
        }
        // Success is returned on every path, so WorkManager never retries this work.
        return Result.success()
    }
}
