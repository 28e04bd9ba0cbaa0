/*
 * Turns a stream of classification events and location fixes into triplegs, which are segments
 * kept in the storage, and decides when one leg ends and the next begins. Events enter through
 * processClassificationEvent. It smooths and weights each event, keeps a five-event window,
 * refreshes the change timestamps, and then manageTriplegFor either adds the event to the current
 * tripleg or saves, completes and replaces it. Fixes enter through updateLocation. It picks among
 * gps, fused and network sources, runs gps and unnamed providers through a Kalman filter, and
 * buffers the accepted fixes until the next event moves them into the tripleg. The buffer and
 * currentTripleg are shared by both paths, and the coroutines that split or create triplegs hold
 * one mutex. Time comes from testTimestamp when it is set, otherwise from the system clock.
 */
package de.talvevan.caframework.sfl.motionclassifier.tripleg

import android.location.Location
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities.KalmanLocation
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEvent
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEventLocation
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEventStatus
import de.talvevan.caframework.sfl.motionclassifier.storage.CAMotionClassifierStorage
import de.talvevan.caframework.sfl.motionclassifier.storage.CATransportationMode
import de.talvevan.caframework.sfl.motionclassifier.storage.CATriplegRecord
import de.talvevan.caframework.sfl.motionclassifier.storage.toTripleg
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * currentTripleg stays uninitialised until a coroutine has inserted and read back a record, so
 * most methods check isInitialized before touching it.
 */
class CATriplegManager(private val motionClassifierStorage: CAMotionClassifierStorage) {
    /**
     * Assigned only in createNewTripleg, and replaced each time breakTripleg completes a leg with
     * at least two counted events.
     */
    internal lateinit var currentTripleg: CATripleg

    /**
     * Cleared by any non-walking event, so it holds only the unbroken run of walking events that
     * ends at the latest event.
     */
    private val consecutiveWalkingEvents = mutableListOf<CAClassificationEvent>()
    /**
     * Cleared by any walking event, and it never grows beyond four because events are appended
     * only while fewer than four are held.
     */
    private val consecutiveNonWalkingEvents = mutableListOf<CAClassificationEvent>()
    /**
     * Speed of the last gps, fused or network fix that carried one. It is null when that fix had
     * no speed, or when it is more than 11 seconds old according to checkValidSpeed.
     */
    private var currentSpeed: Float? = null
    private var walkingTimestamp: Long = 0 // Timestamp de último evento de walking
    private var eventModeChangeTimestamp: Long = 0 // Timestamp del último evento con cambio de modo
    private var windowModeChangeTimestamp: Long = 0 // Timestamp de último evento que realizó un cambio de patrón de modo en una ventana.
    /**
     * Also sets the recency limit in detectRecentSpike and detectModeChange: (5 + 1) * 10 = 60
     * seconds.
     */
    private val windowSize = 5 // Tamaño de ventana de eventos de clasificación

    /**
     * Last coordinate of a walking tripleg at the moment it is broken. createNewTripleg puts it
     * into the next tripleg and then clears it, so the two legs share that point.
     */
    private var lastWalkingLocation: CATriplegCoordinate? = null

    /**
     * Sliding window of at most windowSize weighted events, oldest first. It is used for
     * weighting, mode checks and modality detection.
     */
    internal var classificationEvents: MutableList<CAClassificationEvent> = mutableListOf()

    /**
     * Fixed once, from the first location or from testTimestamp. The Kalman filter measures run
     * time from this value.
     */
    private var runStartTimeInMillis: Long = 0
    /**
     * Replaced by a fresh instance after more than three consecutive rejections in
     * filterAndAddLocation.
     */
    private var kalmanFilter = KalmanLocation(3f)

    /**
     * Every fix passed to filterAndAddLocation within the last 60 seconds, collected before the
     * age, accuracy and Kalman checks. Walking distance, stop detection and modality change read
     * it.
     */
    private var locationsArray = mutableListOf<Location>()

    /**
     * Latest fix from any provider. handleFilteredLocation uses it as the speed reference when the
     * buffer is empty.
     */
    private var lastUpdatedLocation: Location? = null


    /**
     * Its age decides whether fused and network fixes are used at all.
     */
    private var lastGPSLocation: Location? = null

    private var lastNetworkLocation: Location? = null

    /**
     * Its age, together with the gps age, decides whether network fixes are used.
     */
    private var lastFusedLocation: Location? = null

    private val undergroundTriplegManager = CAUndergroundTriplegManager(motionClassifierStorage)

    private var differentMajorityModeTimestamp: Long = 0 // Timestamp del último evento con modo mayoritario distinto al de la trip.

    /**
     * Becomes true after a split triggered by walking. While it is true, manageTriplegFor only
     * watches for three non-walking events in a row. createNewTripleg sets it back to false.
     */
    private var isWalkingNow = false

    /**
     * When non-null, it replaces the system clock wherever this class reads the current time.
     */
    internal var testTimestamp: Long? = null

    /**
     * The weight depends on the current speed and on the window as it stands before the new event
     * is appended.
     */
    private fun weightEvent(event: CAClassificationEvent): DoubleArray {
        return CATriplegManagerHelper.weightEvent(event, currentSpeed, classificationEvents)
    }

    /**
     * Set to 0 after a spike split. The age of 0 is then huge, so detectRecentSpike stops firing
     * on it.
     */
    private var highVarianceTimestamp: Long = 0 // Timestamp del último spike
    /**
     * Set by checkSpike from the clock, not from an event timestamp.
     */
    private var lastReceivedSpikeTimestamp: Long = 0 // Timestamp del último spike recibido (fuera)

    /**
     * Fixes accepted since the last event was applied. updateTriplegWithEvent empties it into the
     * tripleg, and processClassificationEvent averages its speeds.
     */
    private val triplegLocationsBuffer = mutableListOf<Location>()

    /**
     * Recent confident events that firstPassFilter sums into a smoothed distribution.
     */
    private val eventsToFilter = mutableListOf<CAClassificationEvent>()
    /**
     * Smoothed distribution from firstPassFilter. It is read only by evaluateWalkingEvent and is
     * never put into the window.
     */
    private var filteredEvent: CAClassificationEvent? = null

    /**
     * Held by each coroutine that reads or changes the buffer and the current tripleg, so they run
     * one at a time. It is not reentrant: no code under it takes it again.
     */
    private val mutex = Mutex()

    init {
        // Creation runs in the background, so the constructor returns before currentTripleg
        // exists.
        CoroutineScope(Dispatchers.IO).launch {
            mutex.withLock { createNewTripleg() }
        }
    }

    /**
     * Moves buffered fixes into the tripleg and adds the event's probabilities. It also increments
     * the mode counter for the event's top index and moves endTime. Example: a non-empty tripleg
     * and buffered fixes with accuracies 20, 5, 12 and 30 give the order 5, 12, 20, 30. Only the
     * fixes with 5 and 12 are added, and the other two are dropped.
     */
    private fun updateTriplegWithEvent(event: CAClassificationEvent) {
        if (!::currentTripleg.isInitialized) return

        //check location buffer
        val locationsBuffer = triplegLocationsBuffer.toMutableList()
        // An empty tripleg takes every buffered fix. Otherwise only the two most accurate are
        // added. Either way the buffer is emptied.
        if (currentTripleg.locations.isEmpty()) {
            for (location in locationsBuffer) {
                currentTripleg.locations.add(
                    location.toTriplegCoordinate(currentTripleg.id)
                )
                currentTripleg.newLocationsCounter++
            }
        } else {
            if (locationsBuffer.size > 1) {
                locationsBuffer.sortBy { it.accuracy } // Ordenar los puntos de localización según su precisión
            }

            // Agregar las localizaciones al Tripleg actual
            if (locationsBuffer.size > 1) {
                currentTripleg.locations.add(locationsBuffer[0].toTriplegCoordinate(currentTripleg.id))
                currentTripleg.locations.add(locationsBuffer[1].toTriplegCoordinate(currentTripleg.id))
                currentTripleg.newLocationsCounter += 2
            } else if (locationsBuffer.size == 1) {
                currentTripleg.locations.add(locationsBuffer[0].toTriplegCoordinate(currentTripleg.id))
                currentTripleg.newLocationsCounter++
            }
        }
        triplegLocationsBuffer.clear()

        val currentProbabilities = currentTripleg.probabilities
        val newProbabilities = event.probabilities
        // The sum stops at the shorter array. For example, [0.2, 0.5] plus [0.1, 0.3, 0.6] gives
        // [0.3, 0.8].
        val minSize = minOf(currentProbabilities.size, newProbabilities.size)

        currentTripleg.probabilities = DoubleArray(minSize) { i ->
            currentProbabilities[i] + newProbabilities[i]
        }
        currentTripleg.newLocationsCounter++
        val mostProbableIndex =
            event.probabilities.indices.maxByOrNull { event.probabilities[it] } ?: 8
        currentTripleg.modeCounter[mostProbableIndex]++
        currentTripleg.endTime = testTimestamp ?: System.currentTimeMillis()
        Timber.d("Current tripleg: " + currentTripleg.id + " updated in addEvent")
    }

    /**
     * Undoes the probability sum and the mode-counter increment of updateTriplegWithEvent. It does
     * not remove locations or restore endTime. It does not check that the tripleg is initialised,
     * so callers must.
     */
    private fun deleteEventProbabilities(event: CAClassificationEvent) {

        val currentProbabilities = currentTripleg.probabilities
        val newProbabilities = event.probabilities
        val minSize = minOf(currentProbabilities.size, newProbabilities.size)

        currentTripleg.probabilities = DoubleArray(minSize) { i ->
            currentProbabilities[i] - newProbabilities[i]
        }

        val mostProbableIndex =
            event.probabilities.indices.maxByOrNull { event.probabilities[it] } ?: 8
        currentTripleg.modeCounter[mostProbableIndex]--
    }

    /**
     * Runs when the third consecutive non-walking event arrives during a walking leg, and trims
     * the leg before it is saved.
     */
    private fun deleteNonWalkingEvents() {
        if (!::currentTripleg.isInitialized) return

        run {
            // Coordinates at speed 1.8 or more are dropped, whichever event they were buffered
            // with.
            currentTripleg.locations =
                currentTripleg.locations.filter { it.speed < 1.8 }.toMutableList()

            // The last of them is the current event, which was never added.
            consecutiveNonWalkingEvents.dropLast(1).forEach {
                deleteEventProbabilities(it)
            }
        }
    }

    /**
     * With a mode-counter sum of 0 or 1, the same tripleg stays current and goes on accumulating.
     * Only the underground check and the save made by the caller have happened at that point.
     */
    private suspend fun breakTripleg() {
        Timber.v("Breaking tripleg. ID:" + currentTripleg.id + " ModeCounter: " + currentTripleg.modeCounter.toList() + " probabilities: " + currentTripleg.probabilities.toList() + " polyline: " + currentTripleg.polyline)

        // Runs before the validity check, so the underground manager sees every tripleg that is
        // broken, including the ones rejected below.
        undergroundTriplegManager.checkAndAddUndergroundTripleg(currentTripleg)

        if (currentTripleg.modeCounter.sum() <= 1) {
            Timber.v("Tripleg is not valid for completion.")
            return
        }

        // Saved before completeTripleg so that createNewTripleg can start the next leg at this
        // point.
        if (currentTripleg.locations.isNotEmpty() && currentTripleg.isWalking) {
            lastWalkingLocation = currentTripleg.locations.last()
        }

        completeTripleg()
        createNewTripleg()
    }

    /**
     * Inserts an empty record, reads it back by id and makes it current. If the read-back gives
     * null, it returns and currentTripleg stays the previous tripleg, while isWalkingNow has
     * already been reset.
     */
    private suspend fun createNewTripleg() {
        isWalkingNow = false
        val localTAG = CAManager.instance?.localTAG ?: "defaultTAG"
        val id = motionClassifierStorage.insert(CATriplegRecord(), localTAG)
        if (::currentTripleg.isInitialized) {
            Timber.d("Breaking tripleg. MajorityMode: " + currentTripleg.majorityMode + " polyline: " + currentTripleg.polyline)
        }
        val createdTripleg = motionClassifierStorage.triplegWithId(id)
        Timber.d("Newly created tripleg record: $createdTripleg")
        if (createdTripleg == null) {
            Timber.e("Could not create new tripleg record with id: $id")
            return
        }
        // The tripleg starts without locations. Only the carried-over walking point is added
        // below.
        val newTripleg = createdTripleg.toTripleg(emptyList())
        Timber.d("Newly created tripleg: $newTripleg")
        currentTripleg = newTripleg
        currentTripleg.startTime = testTimestamp ?: System.currentTimeMillis()

        lastWalkingLocation?.let { walkingLocation ->
            currentTripleg.apply {
                locations.add(walkingLocation)
                newLocationsCounter++
            }
            lastWalkingLocation = null
        }
    }

    /**
     * Holds the split logic as two states. When not walking, either a valid walking event or a
     * majority modality change starts a walking leg and replays the walking run into it. A recent
     * spike together with a modality change starts a new leg that is not walking. Any other event
     * is added to the current tripleg. When walking, three non-walking events in a row end the
     * leg.
     */
    private suspend fun manageTriplegFor(event: CAClassificationEvent) {
        if (!::currentTripleg.isInitialized) {
            Timber.v("Creating a new tripleg.")
            createNewTripleg()
        } else {
            Timber.v("Managing existing tripleg: " + currentTripleg.id + " modeCounter: " + currentTripleg.modeCounter.toList() + " probabilities: " + currentTripleg.probabilities.toList() + "  polyline: " + currentTripleg.polyline)
        }

        /*
          ----------- Acumular eventos WALKING -------------------------------------
        */

        if (event.isWalking()) {
            // The walking run is kept so that, after a split, its events can be replayed into the
            // new tripleg.
            consecutiveWalkingEvents.add(event)
            consecutiveNonWalkingEvents.clear()
        } else {
            consecutiveWalkingEvents.clear()
            // The cap of four still lets the count reach the value 3 that the walking branch tests
            // for.
            if (consecutiveNonWalkingEvents.size < 4) {
                consecutiveNonWalkingEvents.add(event)
            }
        }

        if (!isWalkingNow) {
            val majorityModalityChange = CATriplegManagerHelper.evaluateModalityChange(
                event,
                classificationEvents,
                locationsArray
            )

            // evaluateWalkingEvent also refreshes walkingTimestamp when the tripleg is already
            // walking. In every split, saveTripleg comes before breakTripleg, so the latest
            // counters are stored before completion.
            if (evaluateWalkingEvent(event) || majorityModalityChange) {
                Timber.d("Detected valid walking event. Splitting tripleg")
                saveTripleg()
                breakTripleg()
                isWalkingNow = true
                // This run includes the current event, which was just appended. The first replay
                // empties the location buffer into the new tripleg.
                consecutiveWalkingEvents.forEach {
                    updateTriplegWithEvent(it)
                }
            } else if (detectRecentSpike() && detectModalityChange()) {
                Timber.d("Detected valid spike event. Splitting tripleg")
                saveTripleg()
                // Cleared before the break so the same spike cannot trigger another split within
                // the next 60 seconds.
                highVarianceTimestamp = 0
                breakTripleg()
                isWalkingNow = false
            } else {
                updateTriplegWithEvent(event)
            }
        } else {
            // Three consecutive non-walking events end the walking leg; the contributions of the
            // two already added are removed before it is saved.
            if (consecutiveNonWalkingEvents.size == 3) {
                // Trimming before the save keeps the non-walking tail out of the stored walking
                // leg.
                deleteNonWalkingEvents()
                saveTripleg()
                breakTripleg()
                isWalkingNow = false
                consecutiveWalkingEvents.forEach {
                    updateTriplegWithEvent(it)
                }
            } else {
                updateTriplegWithEvent(event)
            }
        }
        Timber.d("Current tripleg: " + currentTripleg.id + " manageTriplegFor")
    }

    private fun breakOnFootTripleg() {}

    /**
     * Main entry for events. It returns the current tripleg, or null when none exists yet. A
     * walking event arriving while buffered fixes average more than 1.9 in speed is added to the
     * window, but it never reaches manageTriplegFor.
     */
    suspend fun processClassificationEvent(
        event: CAClassificationEvent,
        highVarianceEvent: Boolean
    ): CATripleg? {
        mutex.withLock {
            Timber.d("Processing classification event.")
            // Runs first so that a stale speed cannot affect weighting or walking checks.
            checkValidSpeed()

            /*
            ------------------------------------------------------------
              Tratamiento Window Events
             */

            firstPassFilter(event)

            // The caller's event object is changed in place, so the window and the tripleg store
            // weighted values.
            event.probabilities = weightEvent(event)

            // Taken before the new event is appended, so evaluateWindow compares the previous
            // window's mode with the updated window.
            val windowMode = CATriplegManagerHelper.getWindowMode(classificationEvents)

            // Removing before adding keeps the window at five. A sixth event pushes out the
            // oldest.
            if (classificationEvents.size >= windowSize) {
                classificationEvents.removeAt(0)
            }

            classificationEvents.add(event)

            var currentTimestampLong = event.timestamp
            if (::currentTripleg.isInitialized) {
                // These change timestamps are refreshed only once a tripleg exists, and they use
                // the event's own timestamp.
                highVarianceTimestamp = if (CATriplegManagerHelper.evaluateHighVarianceEvent(
                        highVarianceEvent,
                        currentTripleg,
                        currentSpeed
                    )
                ) {
                    currentTimestampLong
                } else {
                    highVarianceTimestamp
                }
                if (evaluateWalkingEvent(event)) {
                    walkingTimestamp = currentTimestampLong
                }
                if (CATriplegManagerHelper.evaluateEvent(event, classificationEvents)) {
                    eventModeChangeTimestamp = currentTimestampLong
                }
                if (CATriplegManagerHelper.evaluateWindow(windowMode, classificationEvents)) {
                    windowModeChangeTimestamp = currentTimestampLong
                }
                if (CATriplegManagerHelper.evaluateTripleg(currentTripleg, classificationEvents)) {
                    differentMajorityModeTimestamp = currentTimestampLong
                }
            }

            val triplegLocations = this.triplegLocationsBuffer.toList()
            // Fixes without a positive speed are ignored. If none remain, the average of the empty
            // list is NaN, NaN > 1.9 is false, and the event is managed as usual.
            val averageOfFloat = triplegLocations
                .filter { it.speed > 0.0f }
                .map { it.speed }
                .average()

            if (event.isWalking() && averageOfFloat > 1.9) {
                return if (::currentTripleg.isInitialized) currentTripleg else null
            }
            manageTriplegFor(event)
            return this.currentTripleg
        }
    }

    /**
     * Returns at once. The save and the break run later on an IO coroutine, once the mutex is
     * free.
     */
    internal fun completeTriplegWhenBecameStationary() {
        Timber.v("Completing tripleg as user became stationary.")
        if (::currentTripleg.isInitialized) {
            CoroutineScope(Dispatchers.IO).launch {
                mutex.withLock {
                    saveTripleg()
                    breakTripleg()
                }
            }
        }
    }

    /**
     * Gives providers a priority. Gps fixes are always used. Fused fixes are used only when the
     * last gps fix is more than 9 seconds old. Network fixes are used only when both gps and fused
     * are more than 20 seconds old. Fused and network fixes skip the Kalman step. Fixes from other
     * providers are filtered but never update the speed.
     */
    fun updateLocation(location: Location) {

        // setup the start time in millis used by the Kalman filter
        if (runStartTimeInMillis == 0L) {
            // Only the first fix sets the Kalman start time.
            runStartTimeInMillis = testTimestamp ?: location.time
        }
        lastUpdatedLocation = location

        when (location.provider) {
            "gps" -> {
                lastGPSLocation = location
                updateSpeed(location)
                filterAndAddLocation(location)
            }
            "fused" -> {
                lastFusedLocation = location
                // getLocationAge returns Long.MAX_VALUE for a missing fix, so fused fixes are used
                // until the first gps fix arrives.
                if (getLocationAge(lastGPSLocation) > 9000) {
                    updateSpeed(location)
                    handleFilteredLocation(location)
                }
            }
            "network" -> {
                lastNetworkLocation = location
                if (getLocationAge(lastGPSLocation) > 20000
                    && getLocationAge(lastFusedLocation) > 20000) {
                    updateSpeed(location)
                    handleFilteredLocation(location)
                }
            }
            else -> {
                filterAndAddLocation(location)
            }
        }
    }


    /**
     * Accepts a fix in three steps: a speed bound, an outlier check against the tripleg's ends,
     * and then either a split or buffering. The speed is computed against the last buffered fix,
     * or against the latest location seen when the buffer is empty.
     */
    private fun handleFilteredLocation(location: Location) {
        val lastBufferLocation = triplegLocationsBuffer.lastOrNull() ?: lastUpdatedLocation

        val speed = if (lastBufferLocation != null) {
            val calculatedSpeed =
                CATriplegManagerHelper.calculateSpeed(lastBufferLocation, location)
            // filter locations that are in an impossible speed
            if (calculatedSpeed > 110.0) return
            calculatedSpeed
        } else {
            0.0
        }

        // filter GPS outliers that are clearly too far from the rest of the tripleg
        if (::currentTripleg.isInitialized && currentTripleg.locations.isNotEmpty()) {
            val lastTriplegLocation = currentTripleg.locations.last()
            val firstTriplegLocation = currentTripleg.locations.first()

            // If the accuracy is greater than 150 meters and the distance to the first location is smaller than the distance to the last location, return.
            if (lastTriplegLocation.accuracy > 150.0f &&
                location.distanceTo(firstTriplegLocation.toLocation()) < location.distanceTo(
                    lastTriplegLocation.toLocation()
                )
            ) {
                return
            }
        }

        // Runs for every fix that passed the checks above, whether or not a tripleg exists.
        undergroundTriplegManager.completeUndergroundTriplegIfLocationAccurate(location)


        if (::currentTripleg.isInitialized) {
            if (currentTripleg.nonUndergroundStationary(testTimestamp) ) {
                Timber.d("stationary tripleg. $speed, ${location.speed}")
            }

            // The decision runs later under the mutex, so this method returns before the fix is
            // buffered.
            CoroutineScope(Dispatchers.IO).launch {
                mutex.withLock {
                    // && binds tighter than ||. The fix splits a walking tripleg above 2.5, or a
                    // stationary one when the fix speed is above 2.5 or the computed speed is
                    // above 5.
                    if (currentTripleg.isWalking && location.speed > 2.5 ||
                        currentTripleg.nonUndergroundStationary(testTimestamp) &&
                        (location.speed > 2.5 || speed > 5.0)
                    ) {
                        // Save and break do not empty the buffer. This fix stays in it and reaches
                        // the new tripleg with the next event.
                        triplegLocationsBuffer.add(location)
                        saveTripleg()
                        breakTripleg()
                    } else {
                        addNewLocation(location)
                    }
                }
            }

        } else {
            // No tripleg exists yet, so the fix is buffered at once without taking the mutex.
            addNewLocation(location)
        }
    }



    /**
     * With two or more fixes buffered, a fix within 10 m of the last one replaces it, and a
     * farther fix is appended. With fewer than two, the fix is always appended. Example: for [A,
     * B] and a new fix C that is 4 m from B, the buffer becomes [A, C].
     */
    private fun addNewLocation(location: Location) {
            if (triplegLocationsBuffer.size > 1) {
                val lastLocation = triplegLocationsBuffer.lastOrNull()

                if (location.distanceTo(lastLocation ?: location) > 10.0f
                ) {
                    triplegLocationsBuffer.add(location)
                } else {
                    triplegLocationsBuffer.removeLastOrNull()
                    triplegLocationsBuffer.add(location)
                }
            } else {
                this.triplegLocationsBuffer.add(location)
            }
    }

    /**
     * Updates the 60-second history, then rejects fixes that are older than 5 seconds or whose
     * accuracy is not in the range from above 0 to 1000. The remaining fixes go through the Kalman
     * filter before handleFilteredLocation.
     */
    private fun filterAndAddLocation(location: Location) {
        // Array para almacenar las ubicaciones sin outliers.
        // Así construimos un array de un minuto de localizaciones útiles
        // para analizar outliers.

        locationsArray.add(location)

        // Crear una copia immutable para filtrar y ver el contenido actual
        val copyOflocationsArray = locationsArray.toList()

        val locations = mutableListOf<Location>()

        // Recorrer los puntos de localización del último minuto
        for (loc in copyOflocationsArray) {
            // 10 * 6 * 1000 = 60000 ms. The new fix has a difference of 0, so it always stays.
            if ((location.time - loc.time) < (10 * 6 * 1000)) {
                locations.add(loc) // Agregar el punto de localización a la lista de las localizaciones válidas
            }
        }

        if (locations.isNotEmpty()) {
            locationsArray = locations.toMutableList()
        } else {
            copyOflocationsArray.lastOrNull()?.let { locationsArray = mutableListOf(it) }
        }

        val locationAge = getLocationAge(location)
        if (locationAge > (5 * 1000)) { // more than 5 seconds old
            Timber.v("Location is old")
            return
        }

        if (location.accuracy <= 0) {
            Timber.d("Kalman Latitidue and longitude values are invalid.")
            return
        }

        // We need to know accuracy. horizontal accuracy is given in meters
        if (location.accuracy > 1000) {
            Timber.d("Kalman Accuracy is too low.")
            return
        }

        // Kalman Filter
        val runTime = location.time - runStartTimeInMillis
        // When the speed is unknown or exactly 0, the filter is given 3.
        val speed = if (currentSpeed == 0.0f) 3.0f else (currentSpeed ?: 3.0f)
        kalmanFilter.Process(
            location.latitude,
            location.longitude,
            location.accuracy,
            runTime,
            speed
        )
        val predictedLat = kalmanFilter.get_lat()
        val predictedLng = kalmanFilter.get_lng()

        val predictedLocation = Location("").apply {
            latitude =
                predictedLat  //predicted latitude
            longitude =
                predictedLng  //predicted longitude
        }

        // reset Kalman Filter if it is diverging
        if (predictedLocation.distanceTo(location) > 50.0f) {
            // A prediction more than 50 m away counts as a rejection. Any fix within 50 m resets
            // the count.
            kalmanFilter.consecutiveRejectCount++
            if (kalmanFilter.consecutiveRejectCount > 3) {
                kalmanFilter =
                    KalmanLocation(3f) // reset Kalman Filter if it rejects more than 3 times in a row
            }
            // A rejected fix is still used if its accuracy is better than 10 m. For example, a fix
            // 80 m from the prediction with accuracy 6 passes, while one with accuracy 15 is
            // dropped.
            if (location.accuracy < 10) {
                handleFilteredLocation(location)
            }
            return
        } else {
            kalmanFilter.consecutiveRejectCount = 0
        }


        handleFilteredLocation(location)
    }

    /**
     * Milliseconds between the fix's own time and now. A missing fix gives Long.MAX_VALUE, so any
     * "older than" check passes for it.
     */
    private fun getLocationAge(newLocation: Location?): Long {
        if (newLocation == null) return Long.MAX_VALUE
        val currentTime: Long = testTimestamp ?: System.currentTimeMillis()
        return (currentTime - newLocation.time)
    }

    // Filter events with low confidence
    private fun firstPassFilter(newEvent: CAClassificationEvent, windowSize: Int = 3) {
        // An event whose probabilities sum to less than 0.5 is not stored. It drops the oldest
        // held event and leaves filteredEvent unchanged.
        if (newEvent.probabilities.sum() < 0.5) {
            eventsToFilter.removeFirstOrNull()
            return
        }

        eventsToFilter.add(newEvent)

        when {
            // While fewer than three events are held, the new event is appended twice. Trace: from
            // empty, e1 gives [e1, e1]. Then e2 gives [e1, e1, e2]. Then e3 gives [e1, e1, e2,
            // e3], and removing the first leaves [e1, e2, e3].
            eventsToFilter.size >= windowSize -> {
                if (eventsToFilter.size > windowSize) {
                    eventsToFilter.removeFirst()
                }
            }

            eventsToFilter.size < windowSize -> {
                eventsToFilter.add(newEvent)
            }
        }

        var probabilities = CATriplegManagerHelper.sumProbabilities(eventsToFilter)
        probabilities = CATriplegManagerHelper.scale(probabilities)

        for (i in probabilities.indices) {
            // Any NaN left by scaling becomes 0, so the comparisons in evaluateWalkingEvent stay
            // well defined.
            if (probabilities[i].isNaN()) {
                probabilities[i] = 0.0
            }
        }

        // Keeps the timestamp and location of the new event with the smoothed probabilities,
        // marked with the FILTERED status.
        this.filteredEvent = CAClassificationEvent(
            newEvent.timestamp,
            probabilities,
            false,
            CAClassificationEventLocation(
                newEvent.location.latitude,
                newEvent.location.longitude,
                newEvent.location.accuracy
            ),
            CAClassificationEventStatus.FILTERED
        )
        Timber.v("Classifier FPF:    " + probabilities.map { String.format("%.2f", it) })
    }

    /**
     * Records the time of a high-variance signal, but only when the tripleg's majority mode is one
     * of the five vehicle modes. detectRecentSpike then treats it as recent for 60 seconds.
     */
    public fun checkSpike(highVarianceEvent: Boolean) {
        if (!highVarianceEvent) {
            return
        }

        if (::currentTripleg.isInitialized) {
            val VehicleModes = listOf(
                CATransportationMode.BUS,
                CATransportationMode.CAR,
                CATransportationMode.TRAIN,
                CATransportationMode.TRAM,
                CATransportationMode.SUBWAY
            )
            if (VehicleModes.contains(currentTripleg.majorityMode)) {
                lastReceivedSpikeTimestamp = testTimestamp ?: System.currentTimeMillis()
                Timber.d("Spike detected at " + Date(lastReceivedSpikeTimestamp))
            }
        }
    }

    /**
     * A tripleg that is already walking yields false, after walkingTimestamp is refreshed.
     * Otherwise the speed must lie above -0.1 and no higher than 1.9. A missing speed counts as 0
     * on an underground tripleg and as 10 elsewhere, and 10 fails the check. The probability at
     * index 6 then decides, with thresholds that depend on the majority mode.
     */
    private fun evaluateWalkingEvent(event: CAClassificationEvent): Boolean {
        var isValid = false

        if (currentTripleg.isWalking) {
            walkingTimestamp = event.timestamp
            return false
        }

        var speed = currentSpeed ?: if (CAUndergroundTriplegManager.isUndergroundTripleg(
                currentTripleg
            )
        ) 0f else 10f

        Timber.d("evaluateWalkingEvent: $event, speed: $speed")
        if (speed <= -0.1 || speed > 1.9f) {
            return false
        } else {
            val VehicleModes = listOf(
                CATransportationMode.BUS,
                CATransportationMode.CAR,
                CATransportationMode.TRAIN,
                CATransportationMode.TRAM,
                CATransportationMode.SUBWAY
            )

            if (VehicleModes.contains(currentTripleg.majorityMode)) {
                // Under a vehicle majority, the smoothed value must exceed 0.65, or the raw value
                // must exceed 0.8.
                if (filteredEvent != null &&
                    filteredEvent!!.probabilities[6] > 0.65
                ) {
                    isValid = true
                } else if (event.probabilities[6] > 0.8) {
                    isValid = true
                }
            } else {
                val locationsArray = locationsArray.toList()
                var cumulativeDistance = 0.0

                // Sums the gaps between consecutive fixes except the last pair. For four fixes,
                // only the gaps 0–1 and 1–2 are counted.
                for (i in 1 until (locationsArray.size - 1)) {
                    val distance = locationsArray[i].distanceTo(locationsArray[i - 1])
                    cumulativeDistance += distance.toDouble()
                }

                var minStepsThreshold = consecutiveWalkingEvents.size > 3

                // Under 20 m of movement with more than three walking events in a row is accepted,
                // whatever the probabilities are.
                if (cumulativeDistance < 20.0 && minStepsThreshold) {
                    return true
                } else if (filteredEvent != null &&
                    filteredEvent!!.probabilities[6] > 0.8
                ) {
                    isValid = true
                }
            }
        }
        return isValid
    }

    /**
     * True if the last high-variance event or the last received spike is less than 60 seconds old.
     */
    private fun detectRecentSpike(): Boolean {
        val flag = this.getTimeDifference(this.highVarianceTimestamp) < (windowSize + 1) * 10
        val flag2 =
            this.getTimeDifference(this.lastReceivedSpikeTimestamp) < (windowSize + 1) * 10
        val result = flag || flag2
        if (result) {
            Timber.v("Recent spike detected " + result)
        }
        return result
    }

    /**
     * True if the window's mode changed, or the majority mode differed from the tripleg's, less
     * than 60 seconds ago.
     */
    private fun detectModeChange(): Boolean {
        val flag = this.getTimeDifference(this.windowModeChangeTimestamp) < (windowSize + 1) * 10
        val flag2 =
            this.getTimeDifference(this.differentMajorityModeTimestamp) < (windowSize + 1) * 10
        val result = flag || flag2
        Timber.v("Recent mode change detected w:" + "" + CATriplegManagerHelper.getWindowMode(
                this.classificationEvents
            ) + " m:" + this.getTimeDifference(this.windowModeChangeTimestamp)
        )
        return result
    }

    /**
     * Both conditions must hold. First, the tripleg's mode sums to less than 1.5 over the window,
     * or its mode recently changed. For example, five events averaging 0.25 give 1.25. Second, the
     * history shows a recent stop, or the speed is below 1. An unknown speed counts as 2 and fails
     * that second part.
     */
    private fun detectModalityChange(): Boolean {
        val triMode = currentTripleg.majorityMode

        val scaleAverage = CATriplegManagerHelper.sumProbabilities(classificationEvents)

        var flag = false
        if (triMode != null) {
            val flag3 =
                scaleAverage[triMode.mode] < 1.5 || this.detectModeChange()
            val flag4 = CATriplegManagerHelper.hasRecentStop(this.locationsArray) ||
                    (currentSpeed ?: 2f) < 1.0f
            if (flag3 && flag4) {
                flag = true
            }
        }
        return flag
    }

    /**
     * A fix without speed clears currentSpeed but keeps the previous update timestamp.
     */
    private fun updateSpeed(location: Location) {
        if (location.hasSpeed()) {
            currentSpeed = location.speed
            lastLocationUpdateTimestamp = location.time
        } else {
            currentSpeed = null
        }
    }

    /**
     * Clears the speed once the last fix with speed is more than 11 seconds older than now. If no
     * fix with speed has arrived yet, the timestamp counts as 0, so the speed is cleared.
     */
    private fun checkValidSpeed() {
        val time = testTimestamp ?: System.currentTimeMillis()
        if ((time - (lastLocationUpdateTimestamp
                ?: 0)) > 11000L
        ) {
            currentSpeed = null
        }
    }

    private var lastLocationUpdateTimestamp: Long? = null

    /**
     * Returns seconds, which the 60-second limits are compared against.
     */
    private fun getTimeDifference(oldValue: Long): Double {
        return ((testTimestamp ?: System.currentTimeMillis()) - oldValue) / 1000.0
    }

    /**
     * Resetting newLocationsCounter makes it count only the changes since the last save.
     */
    private suspend fun saveTripleg() {
        if (!::currentTripleg.isInitialized) {
            Timber.e("Uninitialised tripleg. Cannot save.")
            return
        }
        val localTAG = CAManager.instance?.localTAG ?: "defaultTAG"
        motionClassifierStorage.update(currentTripleg, localTAG)
        currentTripleg.newLocationsCounter = 0
    }

    /**
     * Completion and the next tripleg are handled separately. breakTripleg calls createNewTripleg
     * right after this.
     */
    private suspend fun completeTripleg() {
        if (!::currentTripleg.isInitialized) {
        Timber.e("Uninitialised tripleg. Cannot complete.")
        return
    }
        val localTAG = CAManager.instance?.localTAG ?: "defaultTAG"

        motionClassifierStorage.complete(currentTripleg, localTAG)
        currentTripleg.newLocationsCounter = 0
    }
}
