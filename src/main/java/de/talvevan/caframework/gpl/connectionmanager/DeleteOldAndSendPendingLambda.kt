/*
 * On a successful response, prunes old stored requests, removes this request from storage and
 * triggers sending of pending ones; unlike deleteExecutedRequest, a failed response returns
 * without logging.
 */
package de.talvevan.caframework.gpl.connectionmanager

import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse
import timber.log.Timber

internal suspend fun deleteOldAndSendPending(
    response: CAResponse?,
    connectionManager: CAConnectionManagerImpl,
    request: CARequest
) {
    if (response == null || response.hasException()) {
        return
    }
    Timber.v("Deleting old requests if any.")
    connectionManager.mPostRequestStorage?.deleteOldRequests()
    connectionManager.mPostRequestStorage?.deleteRequest(request)
    Timber.v("Sending out pending request if any.")
    connectionManager.sendPendingRequests()
}
