/*
 * Singleton function object that tells the given listener the exponential backoff action is
 * SLOWDOWN.
 */
package de.talvevan.caframework.gpl.connectionmanager

internal object NotifySlowdownBackoffLambda : (OnCAConnectionManagerListener) -> Unit {
    override fun invoke(listener: OnCAConnectionManagerListener) {
        listener.onCAConnectionManagerExponentialBackoffAction(
            CAConnectionManagerExponentialBackoffAction.SLOWDOWN
        )
    }
}
