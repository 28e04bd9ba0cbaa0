/*
 * Logs each Boolean availability update from the location sensor and forwards it to the sensor
 * manager.
 */
package de.talvevan.caframework.sensing

import timber.log.Timber

internal class AvailabilityUpdateListener(private val sensorManager: CASensorManagerImpl) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        Timber.v("Location sensor got availability update: $value")
        sensorManager.notifySubscribersAvailabilityChange(value)
    }
}
