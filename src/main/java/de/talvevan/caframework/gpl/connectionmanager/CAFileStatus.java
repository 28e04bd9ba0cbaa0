/*
 * Lists four file states; their ordinal order follows the declaration, with NOT_EXISTS first.
 */
package de.talvevan.caframework.gpl.connectionmanager;

/**
 * State of a file the connection manager holds: not there, ready to read, being downloaded, or
 * failed.
 */
public enum CAFileStatus {
    NOT_EXISTS, READY, DOWNLOADING, ERROR
}
