/*
 * Waits endTime minus offset milliseconds and then revalidates the session state; a null end time
 * revalidates at once.
 */
package de.talvevan.caframework.sfl.crowd.recording

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import timber.log.Timber

internal suspend fun CoroutineScope.scheduledEnd(handler: CARecordingSessionHandler, offset: Long) {

    val endTime = handler.endTime
    if (endTime == null) {
        Timber.e("Session end time is null. Cannot schedule session termination. Proceeding to validation.")

        handler.validateSessionState()
        return
    }

    Timber.d("before delay")
    // A zero or negative difference makes delay return immediately.
    delay(endTime - offset)
    Timber.d(" delay: ${endTime - offset}")
    handler.validateSessionState()
}
