package de.talvevan.caframework

import android.location.Location

import de.talvevan.caframework.sensing.TrackingMode

/**
 * This interface defines methods to inform listeners about the current
 * location.
 */
interface OnCASensorManagerLocationListener {

    /**
     * This method is called when the current location is available
     *
     * @param location     Current location
     * @param trackingMode Tracking mode used to get the current location
     */
    fun onLocationReady(location: Location, trackingMode: TrackingMode)

    /**
     * This method is called if location becomes available or unavailable.
     *
     * @param isAvailable false for no location information, true for location information available
     */
    fun onLocationAvailabilityChanged(isAvailable: Boolean)

}
