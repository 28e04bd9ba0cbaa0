/*
 * Turns the initialization-done callback into a coroutine resumption. On each callback it logs the
 * status at debug level, then resumes the held continuation with that status as its value.
 */
package de.talvevan.caframework;

import kotlin.coroutines.Continuation;

import timber.log.Timber;

final class CoreRegistrationResumeListener implements OnInitializationDoneListener {
   final Continuation<? super CAStatus> continuation;

   CoreRegistrationResumeListener(final Continuation<? super CAStatus> continuation) {
      this.continuation = continuation;
   }

   @Override
   public final void onInitializationDone(CAStatus status) {
      Timber.d("Core registration status: " + status);
      // a successful Result is represented by the plain value
      continuation.resumeWith(status);
   }
}
