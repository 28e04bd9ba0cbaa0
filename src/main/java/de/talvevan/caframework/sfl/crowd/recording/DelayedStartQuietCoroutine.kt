/*
 * Waits startTime milliseconds and then starts recording, like delayedStart but without logging.
 */
package de.talvevan.caframework.sfl.crowd.recording

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.delayedStartQuiet(handler: CARecordingSessionHandler, startTime: Long) {
    delay(startTime)
    handler.startSessionRecording()
}
