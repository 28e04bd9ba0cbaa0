package de.talvevan.caframework;

import kotlin.coroutines.Continuation;

/**
 * Raw-typed variant that resumes a coroutine with the initialization status.
 */
final class InitializationResumeListener implements OnInitializationDoneListener {
   final Continuation continuation;

   InitializationResumeListener(final Continuation continuation) {
      this.continuation = continuation;
   }

   /**
    * This must fire at most once, because a second resume of a SafeContinuation throws.
    */
   @Override
   public final void onInitializationDone(CAStatus status) {
      // a successful Result is represented by the plain value
      continuation.resumeWith(status);
   }
}
