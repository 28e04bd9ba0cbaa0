/*
 * Singleton function object that tells a listener an update succeeded.
 */
package de.talvevan.caframework.gpl.connectionmanager

internal object NotifyUpdateSuccessLambda : (OnCAConnectionManagerListener) -> Unit {
    override fun invoke(listener: OnCAConnectionManagerListener) {
        listener.onCAConnectionManagerUpdateSuccess()
    }
}
