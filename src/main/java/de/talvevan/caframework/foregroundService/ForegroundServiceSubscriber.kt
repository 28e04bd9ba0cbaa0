package de.talvevan.caframework.foregroundService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * This is a purely optional callback for other classes so they can know when their service is stopped from within.
 * This can only be used with `Service`s that inherit `ForegroundService`.
 */
 abstract class ForegroundServiceSubscriber(private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)) {

    var service: ForegroundService? = null

    /**
     * Don't use this!
     */
    internal fun confirmSubscription(service: ForegroundService) {
        Timber.d("Started subscription confirmation.")
        // Set at once, before the callback, so the service is visible even before
        // subscriptionConfirmed runs on the coroutine scope.
        this.service = service
        // Runs asynchronously; with the default Main scope the callback runs on the main thread
        // after this call returns.
        coroutineScope.launch {
            Timber.d("Finished subscription confirmation.")
            subscriptionConfirmed(service)
        }
    }

    /**
     * Don't use this!
     */
    internal fun notifyServiceStopped(service: ForegroundService) {
        // Cleared before the callback runs, so onServiceStopped gets the stopped service only
        // through its parameter.
        this.service = null
        coroutineScope.launch {
            this@ForegroundServiceSubscriber.onServiceStopped(service)
        }
    }

    /**
     * Called when this `ForegroundServiceSubscriber` has successfully subscribed to the service.
     */
    abstract fun subscriptionConfirmed(service: ForegroundService)

    /**
     * Called when the service this `ForegroundServiceSubscriber` subscribed to has stopped.
     */
    abstract fun onServiceStopped(service: ForegroundService)

}
