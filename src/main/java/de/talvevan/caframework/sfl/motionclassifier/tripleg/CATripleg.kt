/*
 * Models one leg of a trip as timestamped coordinates plus per-mode probabilities and event
 * counts. From these it derives the likely mode, a polyline, the travelled distance and an
 * emission figure. Every distance-based check first works on a copy of the locations sorted by
 * timestamp, so insertion order does not matter and the stored list is left untouched. The
 * mode-dependent rules all branch on majorityMode, which is recomputed from probabilities on every
 * access.
 */
package de.talvevan.caframework.sfl.motionclassifier.tripleg

import android.location.Location

import de.talvevan.caframework.sfl.motionclassifier.storage.CATransportationMode

data class CATripleg(
    val id: Long,
    var probabilities: DoubleArray,
    val modeCounter: IntArray,
    var locations: MutableList<CATriplegCoordinate>,
    var newLocationsCounter: Int = 0,
    var startTime: Long = System.currentTimeMillis(),
    var endTime: Long = System.currentTimeMillis(),
    // main order of transport modes, this order of probabilities shall be kept in everything related to probabilities
    val transportationModes: List<String> = listOf(
        "ferry",
        "bike",
        "bus",
        "car",
        "train",
        "tram",
        "onFoot",
        "subway",
        "scooter"
    )
) {
    // get most propable mode (makes some assumptions about the position of data in the array)
    val majorityMode: CATransportationMode?
        get() {
            // Picks the index of the highest probability; on ties the first such index wins, and
            // an empty array yields null. The index itself, not the probability, is passed to
            // CATransportationMode.from.
            val max = probabilities.indices.maxByOrNull { probabilities[it] }

            return max?.let {
                CATransportationMode.from(it)
            }
        }

    // returns the sorted track encoded as a polyline string
    val polyline: String
        get() = encode(sortedLocations)

    val carbonEmission: Double
        get() {
            val distance = distance()
            // Metres are converted to kilometres and scaled by the reference factor for the
            // majority mode, e.g. 2500 m with a factor of 100 gives 250. With no reference map, no
            // mode or no entry for that mode, the result is 0.0.
            return carbonEmissionReference?.get(majorityMode)?.let { distance / 1000 * it } ?: 0.0
        }

    // get distance of sorted track in meters
    internal fun distance(): Double {
        var sum = 0.0

        val sortedLocations = sortedLocations

        // Sums the geodesic distance of each consecutive pair in time order, so fewer than two
        // points give 0.0.
        for (cursor in 1 until sortedLocations.size) {
            val a = sortedLocations[cursor - 1]
            val b = sortedLocations[cursor]

            val result = FloatArray(1)

            Location.distanceBetween(
                a.latitude,
                a.longitude,
                b.latitude,
                b.longitude,
                result
            )

            sum += result.first()
        }

        return sum
    }

    // returns a sorted array of the location of the tripleg
    // requires timestamps for each entry
    private val sortedLocations: List<CATriplegCoordinate>
        get() {
            val copy = locations.toMutableList()

            if (copy.size > 1) {
                // sortBy is stable, so points sharing a timestamp keep their insertion order.
                copy.sortBy { it.timestamp }
            }

            return copy
        }

    // checks whether the tripleg barely moved, is slow and received its last location recently
    internal fun nonUndergroundStationary(referenceTime: Long? = null): Boolean {
        val sortedLocations = sortedLocations

        // With an empty track both ends fall back to 0,0, so the distance is 0. The missing
        // timestamp then makes timeDiff the whole current epoch in seconds, so the check returns
        // false.
        val firstLocation = sortedLocations.firstOrNull()
        val lastLocation = sortedLocations.lastOrNull()

        val lastRangeResults = FloatArray(1)
        Location.distanceBetween(
            firstLocation?.latitude ?: 0.0,
            firstLocation?.longitude ?: 0.0,
            lastLocation?.latitude ?: 0.0,
            lastLocation?.longitude ?: 0.0,
            lastRangeResults
        )

        val distance = lastRangeResults.first()

        // Whole seconds, truncated, since the newest point; referenceTime lets callers evaluate
        // against a fixed moment instead of the clock.
        val timeDiff = (referenceTime ?: System.currentTimeMillis()).minus(lastLocation?.timestamp ?: 0) / 1000
        // Duration comes from the startTime and endTime fields, not from the point timestamps.
        val durationFulfilled = (endTime - startTime) > 70000
        // Points with the unknown speed of -1 count as below the 1 m/s limit, so a track without
        // speed data can pass.
        val maxSpeed = sortedLocations.maxByOrNull { it.speed }?.speed ?: 0f

        // if distance of last and first location are smaller than 70m
        return distance < 70 &&
                // and the total distance of the track is below 1000m
                distance() < 1000 &&
                // the last location should be in the last 30seconds
                timeDiff < 30 &&
                // the tripleg shall be longer than 70seconds
                durationFulfilled &&
                // the maximum speed must be below 1 m/s
                maxSpeed < 1
    }

    /**
     * Returns the farthest straight-line distance from the earliest point to any later point,
     * unlike distance(), which follows the path. A 600 m loop that returns near its start may
     * still have a small maximum.
     */
    private fun getMaximumTraveledDistance(): Float {
        var max = 0.0f

        val sortedLocations = sortedLocations

        if (sortedLocations.size > 1) {
            for (i in 1 until sortedLocations.size) {
                val a = sortedLocations[0]
                val b = sortedLocations[i]

                val result = FloatArray(1)

                Location.distanceBetween(
                    a.latitude,
                    a.longitude,
                    b.latitude,
                    b.longitude,
                    result
                )

                if (result.first() > max) {
                    max = result.first()
                }
            }
        }

        return max
    }

    internal val isWalking: Boolean
        get() = majorityMode == CATransportationMode.ONFOOT

    internal val requiredWalkingEvents: Int
        get() {
            val mode = majorityMode

            // Bike trips need two walking events; every other mode, including a null majority
            // mode, needs one.
            val requiredWalkingEvents: Int = when (mode) {
                CATransportationMode.BIKE -> 2
                else -> 1
            }

            return requiredWalkingEvents
        }

    internal val hasValidLength: Boolean
        get() {
            // Both the summed path length and the farthest displacement from the start must exceed
            // the mode's thresholds. For example, an onFoot track with a 150 m path whose points
            // never get more than 90 m from the start fails. A null majority mode is always
            // invalid.
            val isLengthValid: Boolean = when (majorityMode) {
                CATransportationMode.ONFOOT -> distance() > 100
                CATransportationMode.BIKE, CATransportationMode.SCOOTER -> distance() > 250
                CATransportationMode.BUS -> distance() > 300
                CATransportationMode.CAR -> distance() > 300
                CATransportationMode.TRAIN, CATransportationMode.TRAM, CATransportationMode.SUBWAY -> distance() > 500
                CATransportationMode.FERRY -> distance() > 500
                else -> false
            }

            val hasValidMaxValue: Boolean = when (majorityMode) {
                CATransportationMode.ONFOOT -> getMaximumTraveledDistance() > 100
                CATransportationMode.BIKE, CATransportationMode.SCOOTER -> getMaximumTraveledDistance() > 200
                CATransportationMode.BUS -> getMaximumTraveledDistance() > 200
                CATransportationMode.CAR -> getMaximumTraveledDistance() > 200
                CATransportationMode.TRAIN, CATransportationMode.TRAM, CATransportationMode.SUBWAY -> getMaximumTraveledDistance() > 200
                CATransportationMode.FERRY -> getMaximumTraveledDistance() > 200
                else -> false
            }

            return isLengthValid && hasValidMaxValue
        }

    /**
     * True only with at least three counted events across all modes.
     */
    internal val isValidByEventCount: Boolean
        get() = modeCounter.sum() > 2

    // required due to arrays inside this struct
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CATripleg

        // Arrays are compared by content. The derived majorityMode, polyline and carbonEmission
        // are recomputed on each call, so every comparison also sorts and measures both tracks.
        if (id != other.id) return false
        if (!probabilities.contentEquals(other.probabilities)) return false
        if (!modeCounter.contentEquals(other.modeCounter)) return false
        if (locations != other.locations) return false
        if (majorityMode != other.majorityMode) return false
        if (polyline != other.polyline) return false
        if (newLocationsCounter != other.newLocationsCounter) return false
        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (carbonEmission != other.carbonEmission) return false
        if (transportationModes != other.transportationModes) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // Content hashes for the arrays keep hashCode consistent with equals.
        result = 31 * result + probabilities.contentHashCode()
        result = 31 * result + modeCounter.contentHashCode()
        result = 31 * result + locations.hashCode()
        result = 31 * result + (majorityMode?.hashCode() ?: 0)
        result = 31 * result + polyline.hashCode()
        result = 31 * result + newLocationsCounter
        result = 31 * result + startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + carbonEmission.hashCode()
        result = 31 * result + transportationModes.hashCode()
        return result
    }
}
