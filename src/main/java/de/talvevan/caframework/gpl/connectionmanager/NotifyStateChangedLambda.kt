/*
 * Function object that passes a listener the manager's last update request, last update and next
 * update times, read anew on each call.
 */
package de.talvevan.caframework.gpl.connectionmanager

internal class NotifyStateChangedLambda(
    private val connectionManager: CAConnectionManagerImpl
) : (OnCAConnectionManagerListener) -> Unit {
    override fun invoke(listener: OnCAConnectionManagerListener) {
        listener.onCAConnectionManagerStateChanged(
            connectionManager.getTimeOfLastUpdateRequest(),
            connectionManager.getTimeOfLastUpdate(),
            connectionManager.getTimeOfNextUpdate()
        )
    }
}
