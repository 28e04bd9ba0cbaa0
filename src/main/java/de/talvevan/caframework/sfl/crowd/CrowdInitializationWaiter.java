package de.talvevan.caframework.sfl.crowd;

import de.talvevan.caframework.CAStatus;
import de.talvevan.caframework.OnInitializationDoneListener;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;

/**
 * Delivers the initialization status to the waiting coroutine. The SafeContinuation throws
 * IllegalStateException if it is resumed twice.
 */
final class CrowdInitializationWaiter implements OnInitializationDoneListener {
    final Continuation continuation;

    @Override
    public final void onInitializationDone(CAStatus status) {
        // Result is an inline class, so a successful result is passed as the plain value
        this.continuation.resumeWith(status);
    }

    CrowdInitializationWaiter(SafeContinuation safeContinuation) {
        this.continuation = safeContinuation;
    }
}
