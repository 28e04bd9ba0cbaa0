/*
 * Accepts a location either on the regular time schedule or early when the heading turns sharply.
 * validate compares each fix with the last accepted one by bearing, time gap and distance. It
 * keeps the accepted bearing in lastAngle so that the next turn is measured against the previous
 * leg. Both paths require accuracy below accuracyFilter and a distance of at least distanceFilter.
 */
package de.talvevan.caframework.sensing.filter

import android.location.Location

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import timber.log.Timber

class CAMobilityLocationFilter(
    private val angleFilter: Float,
    private val samplingRate: Long,
    private val accuracyFilter: Float,
    private val distanceFilter: Int
) {
    /**
     * Starts at 0, which is north, so the first real comparison measures the turn against north.
     */
    private var lastAngle: Double = 0.0
    private var filterLocation: Location? = null

    /**
     * Computes the initial bearing in degrees. atan2 gives -180 to 180, which is shifted to 0 to
     * 360, so -90 becomes 270. validate uses the Location overload instead.
     */
    fun getBearing(startLatitude: Double, startLongitude: Double, endLatitude: Double, endLongitude: Double): Double {
        val latAStart = Math.toRadians(startLatitude)
        val latAEnd = Math.toRadians(endLatitude)

        val deltaLon = Math.toRadians(endLongitude - startLongitude)

        val x: Double = sin(deltaLon) * cos(latAEnd)
        val y: Double = cos(latAStart) * sin(latAEnd) - sin(latAStart) * cos(latAEnd) * cos(deltaLon)

        var bearing = Math.toDegrees(atan2(x, y))

        if (bearing < 0) bearing += 360

        return bearing
    }

    /**
     * Copies only the coordinates into new Location objects, then uses bearingTo, which returns
     * degrees in the range -180 to 180.
     */
    fun getBearing(location1: Location, location2: Location): Double {
        val firstLocation = Location("")
        firstLocation.latitude = location1.latitude
        firstLocation.longitude = location1.longitude

        val secondLocation = Location("")
        secondLocation.latitude = location2.latitude
        secondLocation.longitude = location2.longitude

        return firstLocation.bearingTo(secondLocation).toDouble()
    }

    private fun getAngleDistance(alpha: Double, beta: Double): Double {
        // Returns the smallest angle between two headings. For alpha 350 and beta 10, the
        // difference 340 folds to 20.
        val distance = (abs(beta - alpha)) % 360
        return if (distance > 180) 360 - distance else distance
    }

    fun validate(location: Location): Boolean {
        // The first fix always becomes the reference, even when it fails the accuracy check, and
        // lastAngle stays unchanged.
        val lastLocation = filterLocation ?: run {
            filterLocation = location
            return (location.accuracy < accuracyFilter)
        }

        val bearingAngle = getBearing(lastLocation, location)
        val angleDistance = getAngleDistance(lastAngle, bearingAngle)
        val timeToLastLocation = abs(lastLocation.time - location.time)
        val validTime = (timeToLastLocation > samplingRate)
        val result = FloatArray(10)
        Location.distanceBetween(
            lastLocation.latitude,
            lastLocation.longitude,
            location.latitude,
            location.longitude,
            result
        )
        val validDistance = result[0] >= distanceFilter
        val validAccuracy = location.accuracy < accuracyFilter
        // A sharp turn is more than three times angleFilter. With angleFilter 10, a change from 0
        // to 45 degrees qualifies.
        val cornerAngleFilterValid = angleDistance > 3 * angleFilter
        // for corner angle detection allow duplicate events if they are at least half the sampling rate apart
        val cornerAngleFilterTimeValid = (timeToLastLocation > samplingRate / 2)

        Timber.v("samplingRate: $samplingRate angleFilter: $angleFilter accuracyFilter: $accuracyFilter distanceFilter: $distanceFilter")
        Timber.v("bearingAngle: $bearingAngle angleDistance: $angleDistance  distance: ${result[0]} timeToLastLocation: $timeToLastLocation accuracy: ${location.accuracy}")
        Timber.v("filters: (timeAndAccuracyPassed: ${validTime && validAccuracy}) (accuracyPassed: $validAccuracy cornerAnglePassed: $cornerAngleFilterValid cornerAngleTimeCheckPassed: $cornerAngleFilterTimeValid)(distanceFilterPassed: $validDistance)")

        // Example: with samplingRate 10000, a 6000 ms gap and a qualifying turn, an accurate fix
        // is accepted early as long as the distance check passes.
        if (((validTime && validAccuracy) || (validAccuracy && cornerAngleFilterValid && cornerAngleFilterTimeValid)) && validDistance) {
            lastAngle = bearingAngle
            filterLocation = location
            return true
        }
        return false
    }
}
