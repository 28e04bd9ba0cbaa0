/*
 * Declares the events CACrowdSensingManagerImpl passes to registered listeners, each with an empty
 * default. onNewCrowdScheduleData fires only for schedule data arriving after start, never for
 * data already stored when the library starts. Direct notifications run on the thread that reports
 * the event. onCACrowdInfoChanged is sent from a coroutine on the manager's scope.
 */
package de.talvevan.caframework.sfl.crowd

import de.talvevan.caframework.sfl.crowd.data.CAScheduledCrowdSession

/**
 * Events of the crowd sensing library. Every method does nothing by default, so a listener
 * overrides only the events it needs.
 */
interface OnCACrowdSFLListener {
    /** New schedule data arrived from the server. */
    fun onNewCrowdScheduleData() {}

    /** A recording session became active: the user is inside its zone while it runs. */
    fun onCAReachedRecordingZone(crowdSession: CAScheduledCrowdSession?) {}

    /** The user left the zone of an active recording session. */
    fun onCALeftRecordingZone(crowdSession: CAScheduledCrowdSession?) {}

    /** A recording session began its schedule. */
    fun onCARecordingSessionBegan(crowdSession: CAScheduledCrowdSession?) {}

    /** A recording session ended. */
    fun onCARecordingSessionEnded(crowdSession: CAScheduledCrowdSession?) {}

    fun onCACrowdUploadFailed() {}

    fun onCACrowdUploadSuccess() {}

    fun onCACrowdExponentialBackoffAction(action: CACrowdExponentialBackoffAction) {}

    /** Time of the last upload (seconds since the epoch) and the number of locations waiting. */
    fun onCACrowdInfoChanged(timeOfLastUpload: Double?, bufferSize: Int) {}
}
