/*
 * Decides whether a location counts as a new event. Its accuracy must be below accuracyFilter, and
 * it must be more than samplingRate apart in time and at least distanceFilter metres apart from
 * the last accepted fix. Only accepted locations replace the stored reference.
 */
package de.talvevan.caframework.sensing.filter

import android.location.Location

import kotlin.math.abs

class CAEventLocationFilter(
    private val samplingRate: Long,
    private val accuracyFilter: Float,
    private val distanceFilter: Int
) {

    private var filterLocation: Location? = null

    fun validate(location: Location): Boolean {

        val validAccuracy = (location.accuracy < accuracyFilter)
        // The time gap is an absolute difference, so an older fix is judged the same way as a
        // newer one.
        val validTime = if (filterLocation == null) true else {
            abs(filterLocation!!.time - location.time) > samplingRate
        }
        val result = FloatArray(10)
        if (filterLocation != null) {
            Location.distanceBetween(
                filterLocation!!.latitude,
                filterLocation!!.longitude,
                location.latitude,
                location.longitude,
                result
            )
        }
        // the initial location has nothing to be compared against
        val validDistance = filterLocation == null || result[0] >= distanceFilter
        if (validAccuracy && validTime && validDistance) {
            filterLocation = location
            return true
        }
        return false
    }

}
