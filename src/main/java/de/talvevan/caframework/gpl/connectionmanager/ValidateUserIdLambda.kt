/*
 * Asks the user registrar to validate the user ID and only logs the result, which is null when no
 * registrar is set.
 */
package de.talvevan.caframework.gpl.connectionmanager

import de.talvevan.caframework.CAStatus
import timber.log.Timber

internal suspend fun validateUserId(updateHandler: CAConnectionManagerUpdateHandler) {
    val status: CAStatus? =
        updateHandler.authenticationManager.userRegistrar?.validateUserId()
    Timber.d("User validation result: " + status)
}
