/*
 * Holds at most one tripleg judged to have been recorded underground and waits for an accurate fix
 * to close it. checkAndAddUndergroundTripleg replaces the held tripleg whenever the static test
 * isUndergroundTripleg accepts one. A location more accurate than 50 m takes the held tripleg off
 * the field, appends the location, and stores and completes it on the IO dispatcher. The field is
 * written only under the instance lock.
 */
package de.talvevan.caframework.sfl.motionclassifier.tripleg

import android.location.Location

import de.talvevan.caframework.CAManager
import de.talvevan.caframework.sfl.motionclassifier.storage.CAMotionClassifierStorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Object to track a possible underground tripleg and updates its coordinates until a valid GPS coordinate is retrieved
 * to complete the tripleg.
 */
class CAUndergroundTriplegManager(private val motionClassifierStorage: CAMotionClassifierStorage) {

    /**
     * Read without the lock as a quick check, and written only inside synchronized(this).
     */
    @Volatile
    var tripleg: CATripleg? = null

    /**
     * Checks via the accuracy of the tracked locations if the tripleg is an underground tripleg or not and adds it as
     * underground tripleg in case.
     */
    fun checkAndAddUndergroundTripleg(tripleg: CATripleg) {
        // Empty triplegs are never tracked; isUndergroundTripleg would also return false for them.
        if (tripleg.locations.isEmpty()) return

        if (isUndergroundTripleg(tripleg)) {
            // Replaces any tripleg already tracked. A tripleg that is not underground leaves the
            // current one unchanged.
            synchronized(this) { this.tripleg = tripleg.copy() }
        }
    }

    /**
     * If there is an underground tripleg [tripleg] the location is added to the [tripleg] polyline and the [tripleg] is
     * completed, otherwise it is just dropped.
     */
    internal fun completeUndergroundTriplegIfLocationAccurate(location: Location) {
        // Fail fast if there is no tripleg
        val tripleg = this.tripleg ?: return

        // Only accuracy strictly below 50 m completes the tripleg. A location at exactly 50 m is
        // dropped.
        if (location.accuracy < 50f) {
            // Passes the tripleg it read, so the helper can confirm it is still the one being
            // tracked.
            addLocationAndCompleteTripleg(tripleg, location)
        } else {
            Timber.v("Location not accurate enough to update underground tripleg")
        }
    }

    /**
     * Adds the [location] to the underground [tripleg] and completes the [tripleg] afterwards.
     */
    private fun addLocationAndCompleteTripleg(tripleg: CATripleg, location: Location) {
        // Taken off the field first, so later locations no longer reach it, and a tripleg tracked
        // since it was read stays tracked.
        synchronized(this) {
            // Compared by identity, not equality. A replacement tracked in the meantime is left
            // for its own location.
            if (this.tripleg !== tripleg) return
            this.tripleg = null
        }

        // Update locations
        tripleg.locations.add(location.toTriplegCoordinate(tripleg.id))
        // Counts the appended location as not yet stored.
        tripleg.newLocationsCounter++
        Timber.v("Updating underground tripleg ${tripleg.polyline}")

        // A new scope each time. The update runs before the completion because both are in one
        // coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            // Store the updated underground tripleg and complete it
            motionClassifierStorage.update(tripleg, CAManager.instance?.localTAG ?: "defaultTAG")
            motionClassifierStorage.complete(tripleg, CAManager.instance?.localTAG ?: "defaultTAG")
        }
    }

    companion object {
        private const val notTraveledTriplegOffsetMaxInMillis = 60_000L
        private const val triplegDistanceOutsideBuildingMeters = 200
        /**
         * When set, it replaces the system clock in isUndergroundTripleg.
         */
        internal var testTimestamp: Long? = null

        /**
         * Returns if the locations of a tripleg are likely to be underground measures.
         *
         * @param tripleg The tripleg to be checked.
         */
        fun isUndergroundTripleg(tripleg: CATripleg): Boolean {
            // Repeated here because other callers can reach this function without the caller's
            // empty check.
            if (tripleg.locations.isEmpty()) return false

            // Check for locations with little accuracy
            val isUnderground =
                tripleg.locations.filter { it.accuracy > triplegDistanceOutsideBuildingMeters }

            // Check if the tripleg has not traveled between locations
            val orderedTimestamps = tripleg.locations.map { it.timestamp }.sorted()
            // Example: sorted timestamps 0, 30_000 and 100_000 have a gap of 70_000 ms, so this
            // becomes true.
            var isNotMoving = false
            // With a single location this loop never runs and isNotMoving stays false.
            for (i in 1 until (orderedTimestamps.size)) {
                // A gap of more than 60 s between sorted timestamps counts as standing still. For
                // example, 0, 30_000 and 100_000 ms have a gap of 70_000.
                if (orderedTimestamps[i] - orderedTimestamps[i - 1] > notTraveledTriplegOffsetMaxInMillis) {
                    isNotMoving = true
                    break
                }
            }

            // Check if the whole tripleg has not traveled
            val timeOffset = (testTimestamp ?: System.currentTimeMillis()) - tripleg.locations.last().timestamp
            Timber.v("Underground tripleg: ${isUnderground.isNotEmpty()} && $isNotMoving || $timeOffset")
            // Without a gap, the last location must be more than 60 s old.
            val maxTime = if (isNotMoving) true else timeOffset > notTraveledTriplegOffsetMaxInMillis
            Timber.v("Underground tripleg: ${isUnderground.isNotEmpty()} && $maxTime")

            // At least one location must have an accuracy worse than 200 m.
            return isUnderground.isNotEmpty() && maxTime
        }
    }
}
