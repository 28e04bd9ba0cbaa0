/*
 * Three sensing states, each paired with a lowercase string value.
 */
package de.talvevan.caframework.sensing

enum class LocationSensingState(val value: String) {
    ACTIVE("active"),
    PASSIVE("passive"),
    INACTIVE("inactive");
}
