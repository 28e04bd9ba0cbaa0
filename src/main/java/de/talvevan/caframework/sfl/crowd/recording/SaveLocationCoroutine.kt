/*
 * Stores a location fix in the handler's location storage, tagged with the fixed source name
 * crowd_SessionHandler.
 */
package de.talvevan.caframework.sfl.crowd.recording

import android.location.Location

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.saveLocation(handler: CARecordingSessionHandler, location: Location) {
    handler.locationStorage.saveLocationFix("crowd_SessionHandler", location)
}
