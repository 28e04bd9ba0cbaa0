/*
 * Removes the request whose response arrived from post-request storage, then triggers sending of
 * any pending requests.
 */
package de.talvevan.caframework.gpl.connectionmanager

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse
import timber.log.Timber

internal suspend fun deleteExecutedRequest(
    response: CAResponse?,
    connectionManager: CAConnectionManagerImpl,
    request: CARequest
) {
    // A null or failed response leaves the request stored and skips the pending-send step.
    if (response == null || response.hasException()) {
        Timber.e(response?.exception)
        return
    }

    Timber.d("Deleting executed request.")
    connectionManager.mPostRequestStorage?.deleteRequest(request)

    Timber.d("Checking for pending requests.")
    connectionManager.sendPendingRequests()
}
