package de.talvevan.caframework.sfl.motionclassifier.tripleg

import android.location.Location

import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEvent
import de.talvevan.caframework.sfl.motionclassifier.storage.CATransportationMode

import timber.log.Timber

/**
 * Helper singleton for the Triplegmanager.
 * Provides different evalutation methods and calculation functions
 */
object CATriplegManagerHelper {

    /**
     * Compared against Location.speed and calculateSpeed results, both in m/s. Any speed above
     * this is treated as too fast for walking.
     */
    const val MAXIMUM_WALK_SPEED = 1.9f
    private const val LOW_PROBABILITY_THRESHOLD = 0.55
    private const val LOW_PROBABILITY_WEIGHT = 0.50

    /**
     * Validates if a high variance event can be a new modality change.
     * @property event current high variance event
     * @property currentTripleg tripleg that is currently being recorded
     * @property currentSpeed speed of the current movement of the user
     * @return true if modality change is possible, false otherwise
     */
    fun evaluateHighVarianceEvent(
        event: Boolean,
        currentTripleg: CATripleg,
        currentSpeed: Float?
    ): Boolean {
        // Only motorized majorities can accept a high variance event. Every other mode always
        // returns false.
        return if (listOf(
                CATransportationMode.BUS,
                CATransportationMode.CAR,
                CATransportationMode.TRAIN,
                CATransportationMode.TRAM,
                CATransportationMode.SUBWAY
            ).contains(currentTripleg.majorityMode)
        ) {
            //If the current mode is motorized, a high variance event is not only a sign for a modality
            // change but a sign that a stop happend and the current modality is still available
            val ugSpeed: Float = currentSpeed
                ?: if (CAUndergroundTriplegManager.isUndergroundTripleg(currentTripleg)) {
                    // With no speed, an underground tripleg gets 0 so the event passes through.
                    0.0f
                } else {
                    // A non-underground tripleg without speed gets 10, which is above
                    // MAXIMUM_WALK_SPEED, so the event is always rejected.
                    10.0f
                }
            if (event) Timber.d("evaluateHighVarianceEvent: $event, speed: $ugSpeed")
            /*
             * If the current speed of the user is higher than the usual walking speed, the modality change triggered by the
             * high variance event can't be true as it is impossible to walk this fast.
             */
            if (ugSpeed > MAXIMUM_WALK_SPEED) false else event
        } else {
            false
        }
    }

    /**
     * Helper method that validates if the passed tripleg is not correct anymore, because the window
     * was full or a mode transition happened
     * @property tripleg current tripleg that is being recorded
     * @property classificationEvents last classification events in the current window
     * @return true if a new tripleg must be created, otherwise the tripleg stays unchanged
     */
    fun evaluateTripleg(
        tripleg: CATripleg,
        classificationEvents: List<CAClassificationEvent>
    ): Boolean {
        // An empty window yields null, which counts as a change unless the majority mode is also
        // null.
        val windowMode = getWindowMode(classificationEvents)
        val isNewModalityChange = tripleg.majorityMode != windowMode
        if (isNewModalityChange) Timber.v("Tripleg evaluation: ${tripleg.majorityMode}, $windowMode")
        return isNewModalityChange
    }

    /**
     * Helper method that validates if the current window mode differs from the last window mode
     * @property lastWindowMode maximum weighted mode from the last event
     * @property classificationEvents last classification events in the current window
     * @return true if a new modality change happened
     */
    fun evaluateWindow(
        lastWindowMode: CATransportationMode?,
        classificationEvents: List<CAClassificationEvent>
    ): Boolean {
        val windowMode = getWindowMode(classificationEvents)
        // A null lastWindowMode against a non-empty window reports a change, so the first
        // evaluation always triggers.
        val isNewModalityChange = windowMode != lastWindowMode
        if (isNewModalityChange) Timber.v("Window evaluation: $lastWindowMode, $windowMode")
        return isNewModalityChange
    }

    /**
     * Helper method that validates if the passed event already signals a modality change
     * @property event last classification event
     * @property classificationEvents last classification events in the current window
     * @return true if a new modality change happened
     */
    fun evaluateEvent(
        event: CAClassificationEvent,
        classificationEvents: List<CAClassificationEvent>
    ): Boolean {
        val windowMode = getWindowMode(classificationEvents)
        val isNewModalityChange = event.majorityMode != getWindowMode(classificationEvents)
        if (isNewModalityChange) Timber.v("Event evaluation: ${event.majorityMode}, $windowMode")
        return isNewModalityChange
    }

    /**
     * Helper method that does a validation because of an event if a non-modality change become a modality change
     * Modes: Train, Tram, Subway
     * Condition: the event majority differs from the window mode, walking occurred in the window
     * and a recent stop happened
     * @property event last classification event
     * @property classificationEvents last classification events in the current window
     * @property locations last locations in the current window
     * @return true if a new modality change happened
     */
    fun evaluateModalityChange(
        event: CAClassificationEvent,
        classificationEvents: List<CAClassificationEvent>,
        locations: List<Location>
    ): Boolean {
        val windowMode = getWindowMode(classificationEvents)
        // Only a rail majority in the event can turn into a change here, and only when it differs
        // from the window mode.
        return if (windowMode != event.majorityMode && (event.majorityMode == CATransportationMode.TRAIN || event.majorityMode == CATransportationMode.TRAM || event.majorityMode == CATransportationMode.SUBWAY)) {
            val hasWalking = windowHasWalking(classificationEvents)
            val recentStop = hasRecentStop(locations)
            Timber.v("evaluateModalityChange $hasWalking, hasRecentStop $recentStop}")
            if (hasWalking && recentStop) {
                // Index 6 is read as the walking probability, as in windowHasWalking. This block
                // only logs.
                val last = classificationEvents.map { it.probabilities[6] }
                Timber.d("walkingProbabilities ${last.toList()}")
            }
            hasWalking && recentStop
        } else {
            false
        }
    }

    /**
     * Helper function that calculates the speeds of the last locations and checks if there is a
     * low and high speed => stop auf das Fahrzeug
     * @property locationsArray last locations in the current window
     * @return true if the speed stopped to a certain speed and started again
     */
    fun hasRecentStop(locationsArray: List<Location>): Boolean {
        // The first fix contributes only its reported speed. Later fixes without a speed fall back
        // to distance over time from the previous fix, for example 100 m in 20 s gives 5 m/s.
        val speeds = mutableListOf<Float>()
        val locStart = locationsArray.firstOrNull()
        if (locStart != null && locStart.hasSpeed()) {
            speeds.add(locStart.speed)
        }

        if (locationsArray.isNotEmpty()) {
            for (i in 1 until locationsArray.size) {
                if (locationsArray[i].hasSpeed()) {
                    speeds.add(locationsArray[i].speed)
                } else {
                    speeds.add(calculateSpeed(locationsArray[i - 1], locationsArray[i]).toFloat())
                }
            }
        } else {
            // An empty list has no stop. A single fix yields at most one speed, which cannot be
            // both below 0.3 and above 1.9.
            return false
        }
        var hasStop = false
        var hasGoing = false
        // Order is not checked, so a fast speed before the slow one also counts as a stop.
        for (i in speeds) {
            if (i < 0.3) {
                hasStop = true
            }
            if (i > MAXIMUM_WALK_SPEED) {
                hasGoing = true
            }
            if (hasStop && hasGoing) {
                break
            }
        }
        return hasStop && hasGoing
    }

    /**
     * Helper function that checks if a window has walking probabilities by analyzing the last 4 events
     * @property classificationEvents last classification events in the current window
     * @return true if walking occured in the classification events
     */
    fun windowHasWalking(classificationEvents: List<CAClassificationEvent>): Boolean {
        val walkingEvents = mutableListOf<CAClassificationEvent>()
        // Only the last 4 events are checked. An event counts when it is walking and its walking
        // probability exceeds 0.30.
        for (i in classificationEvents.takeLast(4)) {
            if (i.isWalking()) {
                if (i.probabilities[6] > 0.30) {
                    walkingEvents.add(i)
                }
            }
        }
        return walkingEvents.isNotEmpty()
    }

    /**
     * Main warping function that is called when a event probability is added to a window.
     * First, the probabilities will be modified by the current speed.
     * Second, the new event probabilities are then compared to the probabilities of the current window.
     * @property event last classification event
     * @property currentSpeed current location speed
     * @property classificationEvents current classification events in the window
     * @return scaled probabilities as a array of doubles
     */
    fun weightEvent(
        event: CAClassificationEvent,
        currentSpeed: Float?,
        classificationEvents: List<CAClassificationEvent>
    ): DoubleArray {
        // If the window boost applies, it rescales to a sum of 1, which cancels the uniform
        // factors of the first two steps. For example, [0.5,0.3,0.2] becomes [0.25,0.15,0.10]
        // after the low-probability step, then about [0.69,0.18,0.12] after a 1.25 boost, the same
        // as without the 0.5 factor.
        var weightedProbabilities = weightBySpeed(event, currentSpeed)
        weightedProbabilities = weightByLowProbability(weightedProbabilities)
        weightedProbabilities = weightByWindowMajority(classificationEvents, weightedProbabilities)
        return weightedProbabilities
    }

    /**
     * Fallback warping logic tht is called after the weightBySpeed warping.
     * If the maximum probability has a value below a certain threshold, then the probabilities will be reduced
     * by a specific factor.
     * @property eventProbabilities probabilities that are modified
     * @return scaled probabilities as a array of doubles
     */
    private fun weightByLowProbability(eventProbabilities: DoubleArray): DoubleArray {
        val maxIndex = getMaxProbIndex(eventProbabilities)
        // An all-zero array gives a null index and is returned unchanged.
        return if (maxIndex != null && eventProbabilities[maxIndex] < LOW_PROBABILITY_THRESHOLD) {
            eventProbabilities.map { it * LOW_PROBABILITY_WEIGHT }.toDoubleArray()
        } else {
            eventProbabilities
        }
    }

    /**
     * Main function for warping classification probabilities based on the current window probabilities
     * First, the window probabilities will be scaled.
     * Next, the maximumprobabilites will be compared to check if they are the same. If the same, the
     * applied percentage of the window modes value will be the reference of the event probability warping.
     * Below 65% of the window mode increases the previous event probability by 1x
     * 65% to 80% of the window mode increases the previous event probability by 1.25x
     * Above 80% of the window mode increases the previous event probability by 2x
     * @property classificationEvents last classification events in the current window
     * @property eventProbabilities probabilities that are modified
     * @return scaled probabilities as a array of doubles
     */
    private fun weightByWindowMajority(
        classificationEvents: List<CAClassificationEvent>,
        eventProbabilities: DoubleArray
    ): DoubleArray {
        // For an empty window the sum is 8 zeros and scaling gives NaN everywhere. NaN never wins
        // getMaxProbIndex, so no boost is applied.
        val windowProb = scale(sumProbabilities(classificationEvents))
        val windowMaxInd = getMaxProbIndex(windowProb) // Max Probability of the current window
        val eventMaxInd =
            getMaxProbIndex(eventProbabilities) // Max Probability of the current event
        return if (windowMaxInd != null && windowMaxInd == eventMaxInd) {
            // event and window have the same majority
            // find the boost factor (eventProb * boostFac)
            val boostFac =
                when {
                    // Factor 0.8 exactly falls into the 1.25 branch.
                    windowProb[windowMaxInd] < 0.65 -> 1.0
                    windowProb[windowMaxInd] in 0.65..0.8 -> 1.25
                    else -> 2.0
                }
            // The boost is added to the value itself, so the factors 1.0, 1.25 and 2.0 give 2x,
            // 2.25x and 3x. It goes into a copy, since the array passed in can be the event's own
            // probabilities when the earlier steps returned it unchanged.
            val boostedProbabilities = eventProbabilities.copyOf()
            boostedProbabilities[windowMaxInd] += boostedProbabilities[windowMaxInd] * boostFac
            scale(boostedProbabilities)
        } else {
            eventProbabilities
        }
    }

    /**
     * Function that modifies the event probabilities based on the current speed.
     * At this point only two warping logics are taken into account.
     * If the speed is bigger than the maximum walk speed and walking occures, all probabilities, walking included, will be 0%
     * If the speed is between -0.1 and 1.0 and the event mode is not on foot, all probabilities will be reduced by a certain factor
     * @property event current classification event
     * @property currentSpeed current location speed
     * @return modified classification probabilities
     */
    private fun weightBySpeed(event: CAClassificationEvent, currentSpeed: Float?): DoubleArray {
        // A null speed returns the event's own array, not a copy.
        var eventProbabilities = event.probabilities
        if (currentSpeed == null) {
            return eventProbabilities
        }

        val isWalking: Boolean = event.isWalking()
        if (isWalking && currentSpeed > MAXIMUM_WALK_SPEED) {
            // suspension of all modes, walking included
            val suspendedProbabilities = (eventProbabilities.map { it * 0.0 }).toMutableList()
            suspendedProbabilities[6] = 0.0
            eventProbabilities = suspendedProbabilities.toDoubleArray()
        } else {
            // The range is -0.1 inclusive to 1.0 exclusive.
            if (event.mode != CATransportationMode.ONFOOT && currentSpeed >= -0.1 && currentSpeed < 1.0) {
                eventProbabilities = eventProbabilities.map { it * 0.10 }.toDoubleArray()
            }
        }
        return eventProbabilities
    }

    /**
     * Helper function that returns the maximum probability index
     * @property eventProbabilities classification probabilities
     * @return maximum index of all probabilities
     */
    private fun getMaxProbIndex(eventProbabilities: DoubleArray): Int? {
        // Double.MIN_VALUE is the smallest positive double, so zero or negative entries are never
        // picked and an all-zero array yields null. On ties, the first index wins.
        var maxProb = Double.MIN_VALUE
        var maxIndex: Int? = null
        for (i in eventProbabilities.indices) {
            if (eventProbabilities[i] > maxProb) {
                maxIndex = i
                maxProb = eventProbabilities[i]
            }
        }
        return maxIndex
    }

    /**
     * Returns the transportation mode with the highest probability of the passed classification events
     * @property classificationEvents classification events in the current window
     * @return transportation mode with the highest probability
     */
    fun getWindowMode(classificationEvents: List<CAClassificationEvent>): CATransportationMode? {
        val sumProbabilities = sumProbabilities(classificationEvents)
        val maxIndex = getMaxProbIndex(sumProbabilities)
        return if (maxIndex != null) {
            // The winning column index is mapped to a mode, so column order must match
            // CATransportationMode.from.
            CATransportationMode.from(maxIndex)
        } else {
            null
        }
    }

    /**
     * Helper function that does a column sum of all event probabilities to calculate a single double array
     * of all probabilities
     * @return summed up probabilities of the current window
     */
    fun sumProbabilities(events: List<CAClassificationEvent>): DoubleArray {
        if (events.isEmpty()) {
            // An empty list yields 9 zeros. Otherwise the length follows the first event, and zip
            // truncates to the shortest array.
            return DoubleArray(9)
        }
        var probabilities: List<Double> =
            List(events.first().probabilities.size) { 0.0 }
        for (i in events) {
            val second: List<Double> = i.probabilities.toList()
            probabilities = probabilities.zip(second) { d1, d2 -> d1 + d2 }
        }
        return probabilities.toDoubleArray()
    }

    /**
     * Simple scaling method for a double array that is scaled by its sum
     * @return scaled double array
     */
    fun scale(input: DoubleArray): DoubleArray {
        // A zero sum divides by zero and yields NaN or Infinity entries.
        val maxSum: Double = input.sum()
        return input.map {
            it.div(
                maxSum
            )
        }.toDoubleArray()
    }

    fun calculateSpeed(from: Location, to: Location): Double {
        // distanceTo gives meters and Location.time is in milliseconds.
        val distance = from.distanceTo(to)
        val timeDiffInSeconds =
            (to.time - from.time) / 1000.0 // Convert milliseconds to seconds

        // Avoid division by zero
        if (timeDiffInSeconds == 0.0) {
            // Equal timestamps give 0 m/s, which hasRecentStop counts as a stop. A later fix with
            // an earlier time gives a negative speed, which also counts.
            return 0.0
        }

        return distance / timeDiffInSeconds // Speed in m/s
    }

}
