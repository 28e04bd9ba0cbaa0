/*
 * Callback contract for receivers of location fixes and of changes in location availability.
 */
package de.talvevan.caframework.sensing.locationManager

import android.location.Location

interface LocationManagerSubscriber {

    fun onLocationAvailabilityChanged(isAvailable: Boolean)

    fun onLocationReceived(location: Location)
}
