/*
 * Empty package-private abstract base type that declares no members and holds no state.
 */
package de.talvevan.caframework;

abstract class CAAbstractBase {
}
