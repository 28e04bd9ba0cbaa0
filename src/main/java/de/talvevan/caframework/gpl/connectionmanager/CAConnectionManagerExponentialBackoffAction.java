/*
 * Names the four backoff actions passed to OnCAConnectionManagerListener callbacks.
 */
package de.talvevan.caframework.gpl.connectionmanager;

public enum CAConnectionManagerExponentialBackoffAction
{
    SLOWDOWN,
    SPEEDUP,
    LIMIT,
    NORMAL
}
