/*
 * Singleton initialization callback that logs the status and then forwards it to the initializer
 * held by the manager singleton, which updates its initialization subscribers.
 */
package de.talvevan.caframework;

import de.talvevan.caframework.service.ServiceInitializer;

import timber.log.Timber;

final class InitializationSubscriberNotifier implements OnInitializationDoneListener {
   public static final InitializationSubscriberNotifier INSTANCE = new InitializationSubscriberNotifier();

   @Override
   public final void onInitializationDone(CAStatus initializationStatus) {
      Timber.d("onInitializationDone(): initializationStatus[%s]", initializationStatus);
      ServiceInitializer initializer = CAManager.INSTANCE.getInitializer();
      // If the manager has no initializer yet, the status is only logged and dropped without
      // error.
      if (initializer != null) {
         initializer.updateInitializationSubscribers(initializationStatus);
      }

   }
}
