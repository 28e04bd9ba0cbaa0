/*
 * Passed with an error code to select a location-specific translation key.
 */
package net.belteria.cibo.i18n

public enum class ErrorLocation {
    CheckIn,
    CheckOut
}
