/*
 * Declares an empty package-private abstract class that has no members.
 */
package de.talvevan.caframework.gpl.connectionmanager;

abstract class ConnectionManagerBase {
}
