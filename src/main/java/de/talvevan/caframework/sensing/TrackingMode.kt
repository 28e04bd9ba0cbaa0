/*
 * Declares a tracking mode enum whose only constant is UNKNOWN.
 */
package de.talvevan.caframework.sensing

enum class TrackingMode {
    UNKNOWN
}
