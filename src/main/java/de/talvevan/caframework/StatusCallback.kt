package de.talvevan.caframework

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wrapper class to make invoke methods with a callback as a parameter be invoked as coroutine.
 * @property completion: continuation used for resuming coroutine
 */
class StatusCallback(val completion: Continuation<CAStatus>): Function1<CAStatus, Unit> {
    /**
     * Launches on IO and then switches to Main, so resumption happens on the main thread whichever
     * thread calls this. The call itself returns before resuming.
     */
    override fun invoke(success: CAStatus) {
        // Always resume on main thread
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                // A continuation may be resumed only once, so each instance must be invoked at
                // most once.
                completion.resumeWith(Result.success(success))
            }
        }
    }
}
