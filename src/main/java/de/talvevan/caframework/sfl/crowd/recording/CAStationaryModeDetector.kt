/*
 * Decides whether the user stays put by comparing each new fix with a stored anchor fix and the
 * time it was stored. The first call stores the anchor and returns false. Later calls return true
 * once the fix lies within 100 metres of the anchor and more than ten minutes have passed since it
 * was stored. A fix 100 metres or farther away clears the anchor, so the following call starts a
 * new one.
 */
package de.talvevan.caframework.sfl.crowd.recording

import android.location.Location

import java.util.Date
import java.util.concurrent.TimeUnit

import timber.log.Timber

internal class CAStationaryModeDetector {


    private var stationaryModeCheckLocation: Location? = null
    private var stationaryModeCheckDate: Date? = null

    private fun stationaryTimeThresholdForLocation(location: Location) = TimeUnit.MINUTES.toMillis(10)

    open fun isUserStationaryAtLocation(location: Location, date: Date = Date()): Boolean {

        var stationaryLocation = stationaryModeCheckLocation
        if (stationaryModeCheckLocation == null) {
            stationaryLocation = location
            stationaryModeCheckDate = date
            stationaryModeCheckLocation = stationaryLocation
            return false
        }

        val distance = stationaryLocation?.distanceTo(location) ?: 0f
        val isStationaryInDistance = distance < 100
        val elapsedTimeIntervalInMillis = (date.time - (stationaryModeCheckDate?.time ?: 0))
        val isStationaryInTime = elapsedTimeIntervalInMillis > stationaryTimeThresholdForLocation(location)

        if (!isStationaryInDistance) {
            stationaryModeCheckLocation = null
            stationaryModeCheckDate = null
        }

        val userStationary = isStationaryInDistance && isStationaryInTime
        Timber.v("User stationary: $userStationary" +
                " distance: $distance" +
                " time: ${elapsedTimeIntervalInMillis}" +
                " provider: ${location.provider}")
        return userStationary
    }
}
