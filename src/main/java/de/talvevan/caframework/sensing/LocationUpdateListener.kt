/*
 * Receives each Location from the location sensor as a callback, logs it, and passes it to the
 * sensor manager.
 */
package de.talvevan.caframework.sensing

import android.location.Location

import timber.log.Timber

internal class LocationUpdateListener(private val sensorManager: CASensorManagerImpl) : (Location) -> Unit {
    override fun invoke(location: Location) {
        Timber.v("Location sensor got location update: $location")
        sensorManager.notifySubscribersWithLocation(location)
    }
}
