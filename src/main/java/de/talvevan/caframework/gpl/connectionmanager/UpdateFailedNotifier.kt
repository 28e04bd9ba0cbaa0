/*
 * Function object that reports an update failure to whichever listener it is invoked with.
 */
package de.talvevan.caframework.gpl.connectionmanager

internal object UpdateFailedNotifier : (OnCAConnectionManagerListener) -> Unit {
    override fun invoke(listener: OnCAConnectionManagerListener) {
        listener.onCAConnectionManagerUpdateFailed()
    }
}
