/*
 * Four connectivity states, where UNKNOWN stays distinct from NONE, meaning no connection.
 */
package de.talvevan.caframework;

public enum CAConnectivity {
    UNKNOWN, NONE, CELL, WIFI
}
