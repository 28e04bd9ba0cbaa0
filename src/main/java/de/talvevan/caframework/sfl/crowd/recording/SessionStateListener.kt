/*
 * Callbacks for location fixes, session start and finish, and controller updates; locationReady
 * calls sendControllerUpdate for active mobility sessions.
 */
package de.talvevan.caframework.sfl.crowd.recording

import android.location.Location

internal interface SessionStateListener {
    fun onLocationReady(location: Location, handler: CARecordingSessionHandler)
    fun onSessionStarted(controller: CARecordingSessionHandler)
    fun onSessionFinished(controller: CARecordingSessionHandler)
    fun sendControllerUpdate(controller: CARecordingSessionHandler)
}
