/*
 * Loops while the given scope is active. Unless offline mode is on or no update data exists, each
 * pass builds WorkManager input from the update URL, cache validators and keys, submits it through
 * the handler, resets the next-update time and validates the user id. Every pass then notifies a
 * state change and waits delayMillis.
 */
package de.talvevan.caframework.gpl.connectionmanager

import androidx.work.Data
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import timber.log.Timber

/**
 * Coroutine that runs the periodic update job.
 */
internal class PeriodicUpdateCoroutine(
        private val handler: CAConnectionManagerUpdateHandler,
        private val delayMillis: Long
) {
    /**
     * @param coroutineScope Scope of the coroutine.
     */
    suspend fun run(coroutineScope: CoroutineScope) {
        while (coroutineScope.isActive) {
            // Read again on each pass, so a null value only skips this pass's submission.
            val updateData = handler.connectionManager.updateData
            // Check if offline mode is set
            if (handler.authenticationManager.isOfflineMode) {
                Timber.w("requestUpdate(): Offline mode active. Request skipped.")
            } else if (updateData != null) {
                val inputData = Data.Builder()
                        .putString("updateUrl", updateData.getUpdateUrl())
                        .putString("etag", handler.mLocalStorage.etag)
                        .putString("lastModified", handler.mLocalStorage.lastModified)
                        .putString("licenseKey", handler.licenseKey)
                        .putString("userKey", handler.mUserKey)
                        .putString("sharedSecret", handler.mSharedSecret)
                        .putBoolean("isCommandModeActive", handler.isCommandModeActive)
                        .build()
                handler.submitUpdateWorkRequest(inputData)

                handler.timeOfNextUpdate = -1.0
                handler.performUserIdValidation()
            }
            // Runs on every pass, including offline and null-data passes.
            handler.connectionManager.notifyStateChange()
            // Suspends between passes, so the active check runs only after this wait.
            delay(delayMillis)
        }
    }
}
