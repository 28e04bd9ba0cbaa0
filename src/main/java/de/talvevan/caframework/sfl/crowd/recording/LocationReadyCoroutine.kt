/*
 * Passes a location fix to the handler. Afterwards, if the sensing mode is mobility and the state
 * machine is ACTIVE, it sends a controller update to the listener.
 */
package de.talvevan.caframework.sfl.crowd.recording

import android.location.Location

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

internal suspend fun CoroutineScope.locationReady(
    handler: CARecordingSessionHandler,
    location: Location
) {
    handler.locationHandlingMutex.withLock { // location updates are handled one at a time
        Timber.v("Location ready: $location" +
                " sendingMode: ${handler.sensingMode} stateMachine state: ${handler.stateMachine.state}")

        handler.handleLocationUpdate(location)

        // Checked after handleLocationUpdate, so it sees the state as it stands after that update.
        if (handler.sensingMode == "mobility"
            && handler.stateMachine.state == CASessionState.ACTIVE
        ) {
            handler.sessionStateListener.sendControllerUpdate(handler)
        }
    }
}
