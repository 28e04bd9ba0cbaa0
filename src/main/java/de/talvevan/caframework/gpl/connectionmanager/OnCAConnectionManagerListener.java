/*
 * Callbacks for connection manager events: backoff actions, a state change carrying three update
 * timestamps, and the failure or success of an update.
 */
package de.talvevan.caframework.gpl.connectionmanager;

public interface OnCAConnectionManagerListener
{
    void onCAConnectionManagerExponentialBackoffAction(CAConnectionManagerExponentialBackoffAction action);

    void onCAConnectionManagerStateChanged(Double timeOfLastUpdateRequest, Double timeOfLastUpdate, Double timeOfNextUpdate);

    void onCAConnectionManagerUpdateFailed();

    void onCAConnectionManagerUpdateSuccess();
}
