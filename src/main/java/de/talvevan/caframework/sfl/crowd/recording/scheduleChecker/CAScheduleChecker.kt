/*
 * Runs a repeating background check. schedule() launches a coroutine on the given dispatcher, and
 * that coroutine calls the listener and then waits 30 seconds, looping while the isActive flag
 * stays set. disable() cancels that coroutine and clears the flag. schedule() calls disable()
 * first, so it replaces any earlier loop.
 */
package de.talvevan.caframework.sfl.crowd.recording.scheduleChecker

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Notifies the listener every 30 seconds while active.
 */
class CAScheduleChecker(private val dispatcher: CoroutineDispatcher = Dispatchers.IO) {

    private var isActive = false
    private var job: Job? = null
    internal var listener: OnScheduleCheckerListener? = null

    fun disable() {
        job?.cancel()
        job = null
        isActive = false
    }

    fun schedule() {
        disable()
        isActive = true
        job = CoroutineScope(dispatcher).launch {
            while (this@CAScheduleChecker.isActive) {
                // The first check runs immediately, before the first 30-second wait.
                listener?.onScheduleCheck()
                delay(TimeUnit.SECONDS.toMillis(30))
            }
        }
    }

    interface OnScheduleCheckerListener {
        fun onScheduleCheck()
    }
}
