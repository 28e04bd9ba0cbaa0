/*
 * Waits startTime milliseconds, logs the delay, then starts recording through the handler;
 * cancelling the coroutine during the wait skips the start.
 */
package de.talvevan.caframework.sfl.crowd.recording

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import timber.log.Timber

internal suspend fun CoroutineScope.delayedStart(handler: CARecordingSessionHandler, startTime: Long) {
    delay(startTime)
    Timber.d("delay: $startTime")
    handler.startSessionRecording()
}
