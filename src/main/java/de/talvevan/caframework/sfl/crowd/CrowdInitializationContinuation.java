package de.talvevan.caframework.sfl.crowd;

import de.talvevan.caframework.CAStatus;
import de.talvevan.caframework.OnInitializationDoneListener;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;

/**
 * Resumes a suspended coroutine with the initialization status. A SafeContinuation accepts only
 * one resume, so a second callback throws IllegalStateException.
 */
final class CrowdInitializationContinuation implements OnInitializationDoneListener {
    final Continuation continuation;

    @Override
    public final void onInitializationDone(CAStatus status) {
        // Result is an inline class, so a successful result is passed as the plain value
        this.continuation.resumeWith(status);
    }

    CrowdInitializationContinuation(SafeContinuation safeContinuation) {
        this.continuation = safeContinuation;
    }
}
