/*
 * Runs one crowd-sensing recording session: it decides from schedule, zone membership and
 * stationarity when to record locations, watch geofences or stop, and reacts to the resulting
 * state changes. Inputs arrive from location updates, geofence events, availability changes and
 * timed coroutines, and every one of them funnels into validateSessionState, which refreshes the
 * CASessionStateMachine inputs. The machine calls back into stateMachine(machine, didChangeState),
 * which starts or stops location tracking and geofences and notifies the listeners. Coroutine jobs
 * on the shared scope re-run validation at schedule boundaries, and a mutex serializes handling of
 * incoming locations.
 */
package de.talvevan.caframework.sfl.crowd.recording

import android.location.Location

import com.google.android.gms.location.Geofence
import com.google.android.gms.maps.model.LatLngBounds

import de.talvevan.caframework.CAManagerInterface
import de.talvevan.caframework.OnCASensorManagerLocationListener
import de.talvevan.caframework.geofence.CAGeofenceListener
import de.talvevan.caframework.geofence.CAGeofenceManager
import de.talvevan.caframework.geofence.model.CAGeofence
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManager
import de.talvevan.caframework.gpl.sensormanager.CAPolylineDecoder
import de.talvevan.caframework.gpl.sensormanager.CAZone
import de.talvevan.caframework.motionClassifierController.CAMotionClassificationState
import de.talvevan.caframework.schedule.CAScheduleEvent
import de.talvevan.caframework.schedule.CAScheduleUtility
import de.talvevan.caframework.sensing.CASensorManager
import de.talvevan.caframework.sensing.CASensorManagerBackgroundMode
import de.talvevan.caframework.sensing.CASensorManagerQoSParams
import de.talvevan.caframework.sensing.CASensorManagerSensingModality
import de.talvevan.caframework.sensing.LocationSensingState
import de.talvevan.caframework.sensing.TrackingMode
import de.talvevan.caframework.sensing.filter.CAEventLocationFilter
import de.talvevan.caframework.sensing.filter.CAMobilityLocationFilter
import de.talvevan.caframework.sfl.crowd.CACrowdSensingManagerImpl
import de.talvevan.caframework.sfl.crowd.data.CACrowdSession
import de.talvevan.caframework.sfl.crowd.data.CADataPacketType
import de.talvevan.caframework.sfl.crowd.data.CAScheduledCrowdSession
import de.talvevan.caframework.sfl.crowd.data.isInFutureRelativeTo
import de.talvevan.caframework.sfl.crowd.data.isRunning
import de.talvevan.caframework.sfl.crowd.data.isValidForLocation
import de.talvevan.caframework.sfl.crowd.recording.scheduleChecker.CAScheduleChecker
import de.talvevan.caframework.storage.locations.CALocationRecordStorage

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

/**
 * The scope defaults to an IO-dispatcher scope, so the timers and location handling launched below
 * run off the caller's thread.
 */
internal class CARecordingSessionHandler(
    val core: CAManagerInterface,
    private val crowdSensingManager: CACrowdSensingManagerImpl,
    session: CACrowdSession,
    val sessionStateListener: SessionStateListener,
    val locationStorage: CALocationRecordStorage = CALocationRecordStorage.create(crowdSensingManager.context),
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val stationaryModeDetector: CAStationaryModeDetector = CAStationaryModeDetector()
) : OnCASensorManagerLocationListener, CASessionStateMachineDelegate, CAScheduleChecker.OnScheduleCheckerListener {
    /**
     * Adapter that forwards geofence-manager callbacks into this handler, so geofence events share
     * the same validation path as active location updates.
     */
    private val geofenceEventListener = object : CAGeofenceListener {
        override fun onEvent(
            geofenceList: List<CAGeofence>,
            transitionType: Int,
            location: Location?
        ) {
            this@CARecordingSessionHandler.onGeofenceEvent(geofenceList, transitionType, location)
        }

        override fun onLocationAvailabilityChanged(isLocationAvailable: Boolean) {
            this@CARecordingSessionHandler.handleLocationAvailabilityChange(isLocationAvailable)
        }

        // Passive fixes seen by the geofence manager are not filtered or stored; they only refresh
        // the session state.
        override fun onLocationChanged(
            geofenceManager: CAGeofenceManager,
            location: Location
        ) {
            super.onLocationChanged(geofenceManager, location)
            Timber.d("Passive location changed: $location")
            this@CARecordingSessionHandler.validateSessionState(location)
        }
    }

    /**
     * Schedule event captured when the session enters ACTIVE or a running SCHEDULED state;
     * scheduleSessionTermination times its re-check from this event's end.
     */
    private var activePeriod: CAScheduleEvent? = null

    var currentSensingModality: CASensorManagerSensingModality? = null
        private set

    /**
     * Last raw location received, whether or not it passed the filters; GEOFENCING needs it to
     * place the stationary geofence.
     */
    private var currentLocation: Location? = null

    private lateinit var mSensingModality: CASensorManagerSensingModality
    /**
     * Last location that passed both the filter and the storage check; logData measures the
     * distance of each logged entry from it.
     */
    private var previousLocation: Location? = null
    private var sessionStartJob: Job? = null
    private var sessionTerminationJob: Job? = null

    /**
     * Held around handleLocationUpdate so that concurrent location callbacks on the IO scope are
     * processed one at a time.
     */
    val locationHandlingMutex = Mutex()
    /**
     * Sensing state recorded after the last handled state change; handleLocationAvailabilityChange
     * uses it to restore ACTIVE or PASSIVE when location comes back.
     */
    private var lastSensingState: LocationSensingState? = null
    var locationSensingState = LocationSensingState.INACTIVE
        private set
    internal var session: CACrowdSession = session
        private set
    private lateinit var mQoSParams: CASensorManagerQoSParams
    private var mAngleFilter = 0.0f
    internal var sensingMode: String? = null
    private lateinit var eventLocationFilter: CAEventLocationFilter
    private lateinit var mobilityLocationFilter: CAMobilityLocationFilter
    private lateinit var logDataList: MutableList<CALogData>
    internal val stateMachine = CASessionStateMachine()
    private val scheduleChecker = CAScheduleChecker()

    private val authenticationManager: CAAuthenticationManager
        get() = core.authenticationManager

    private val qosParameters: CASensorManagerQoSParams
        get() = mQoSParams

    private val sensorManager: CASensorManager?
        get() = core.sensorManager

    /**
     * Recomputed on every read from the next schedule event relative to now, so two reads can fall
     * in different periods.
     */
    private val startTime: Long?
        get() {
            val next = CAScheduleUtility.nextEvent(this.session.schedule, Date())
            return next?.start?.time
        }

    val endTime: Long?
        get() {
            val next = CAScheduleUtility.nextEvent(this.session.schedule, Date())
            return next?.end?.time
        }

    /**
     * Null whenever the schedule has no next event with both a start and an end.
     */
    val scheduledSession: CAScheduledCrowdSession?
        get() {
            val startTime = startTime
            val endTime = endTime
            if (startTime == null || endTime == null) {
                return null
            }
            return CAScheduledCrowdSession(session, startTime, endTime)
        }

    init {
        lastSensingState = LocationSensingState.INACTIVE
        locationSensingState = LocationSensingState.INACTIVE
        // createQoSParams reads session.recordingQoS with non-null assertions, so construction
        // throws unless sensingModality, samplingRate and distanceFilter are present and the
        // modality value maps to an enum entry.
        mQoSParams = createQoSParams()
        logDataList = mutableListOf<CALogData>()
        // This replaces the mode createQoSParams just set, so branches that require "mobility"
        // stay off until startLocationTracking sets sensingMode from the QoS parameters.
        sensingMode = ""
        mAngleFilter = 15.0f
        // Defaults when the session carries no QoS: 30000 ms sampling, 75 accuracy and a distance
        // filter of 0.
        eventLocationFilter = CAEventLocationFilter(
            samplingRate = session.recordingQoS?.samplingRate?.toLong() ?: 30000L,
            accuracyFilter = crowdSensingManager.mAdministrativeData?.locationAccuracyFilter
                ?: 75f,
            distanceFilter = session.recordingQoS?.distanceFilter ?: 0,
        )
        mobilityLocationFilter = CAMobilityLocationFilter(
            angleFilter = session.recordingQoS?.angleFilter ?: 15f,
            samplingRate = session.recordingQoS?.samplingRate?.toLong() ?: 30000L,
            accuracyFilter = crowdSensingManager.mAdministrativeData?.locationAccuracyFilter
                ?: 75f,
            distanceFilter = session.recordingQoS?.distanceFilter ?: 0
        )
        stateMachine.delegate = this
        stateMachine.state = CASessionState.PENDING
        scheduleChecker.listener = this
        // Runs without a location, so isInZone reaches the state machine as null rather than
        // false.
        validateSessionState()
    }

    /**
     * Cancels both jobs, so any pending start, start validation or end-of-period re-check is
     * dropped.
     */
    private fun cancelSessionStartTimer() {
        sessionStartJob?.cancel()
        sessionTerminationJob?.cancel()
    }

    /**
     * Approximates a polygon zone by a circle: the centre of the bounding box of its decoded
     * outline, with the larger of the distances from that centre to the southwest and northeast
     * corners as radius. For example, corners 300 m and 310 m away give a radius of 310 m.
     */
    private fun createCAGeofence(fenceId: String, zone: CAZone): CAGeofence {
        val outline = zone.outline
        val points = CAPolylineDecoder.decodePolyline(outline)
        val builder = LatLngBounds.Builder()
        for (point in points) {
            builder.include(point.latLng)
        }
        val bounds = builder.build()
        val center = bounds.center
        val centerLocation = Location("").apply {
            longitude = bounds.center.longitude
            latitude = bounds.center.latitude
        }
        val southLocation = Location("").apply {
            longitude = bounds.southwest.longitude
            latitude = bounds.southwest.latitude
        }
        val northLocation = Location("").apply {
            longitude = bounds.northeast.longitude
            latitude = bounds.northeast.latitude
        }
        val south: Float =
            centerLocation.distanceTo(southLocation)
        val north = centerLocation.distanceTo(northLocation)
        val radius = if (south > north) south else north
        Timber.v("Zone $fenceId with center: $center and radius $radius")
        return CAGeofence(
            fenceId,
            center.latitude,
            center.longitude,
            radius
        )
    }

    /**
     * Builds the sensor-manager parameters from the session QoS, and also sets mSensingModality,
     * currentSensingModality and sensingMode as side effects.
     */
    private fun createQoSParams(): CASensorManagerQoSParams {
        mSensingModality =
            CASensorManagerSensingModality.fromValue(session.recordingQoS!!.sensingModality!!.toInt())!!
        Timber.d(
            "RSH: createQoSParams(): sensingModality[%s]",
            mSensingModality
        )
        currentSensingModality = mSensingModality
        val backgroundMode = CASensorManagerBackgroundMode.ACTIVE_IN_BACKGROUND_AND_FOREGROUND
        // create the builder with default parameters
        val builder = CASensorManagerQoSParams.Builder(currentSensingModality!!, backgroundMode)
        // assign the core parameters to the builder
        val time = session.recordingQoS!!.samplingRate!!.toLong()
        val minDistance = session.recordingQoS!!.distanceFilter!!.toFloat()
        Timber.d(
            "RSH: createQoSParams(): backgroundMode[%s]",
            backgroundMode
        )
        Timber.d(
            "RSH: createQoSParams(): interval[%d]",
            time
        )
        Timber.d(
            "RSH: createQoSParams(): minDistance[%f]",
            minDistance
        )
        builder.angleFilter(session.recordingQoS?.angleFilter ?: mAngleFilter)
        val sensingMode = session.recordingQoS?.sensingMode
        // A missing or empty sensing mode falls back to "event" both in the builder and in the
        // sensingMode field.
        if (sensingMode != null && sensingMode != "") {
            builder.sensingMode(sensingMode)
            this.sensingMode = sensingMode
        } else {
            Timber.d("RSH: createQoSParams(): getSensingMode[null]")
            builder.sensingMode("event")
            this.sensingMode = "event"
        }
        // Zone threshold distance defaults to 100 when the QoS leaves it null.
        builder.zoneThresholdDistance(session.recordingQoS!!.zoneThresholdDistance ?: 100)
        builder.minDistance(minDistance)
        builder.interval(time)
        // build the QoS parameters object and return it
        return builder.build()
    }

    /**
     * Returns the location only if the filter for the given mode accepts it; any mode other than
     * "event" or "mobility", including null, rejects every location.
     */
    private fun filterLocation(location: Location, mode: String?): Location? {
        val locationFilterFailed = when (mode) {
            "event" -> !eventLocationFilter.validate(location)
            "mobility" -> !mobilityLocationFilter.validate(location)
            else -> true
        }
        return if (locationFilterFailed) {
            null
        } else {
            location
        }
    }

    private fun geofenceNameForZone(zone: CAZone): String {
        // The id depends only on the zone's east extreme point, so a null value yields a name
        // ending in "null" and zones sharing that value share an id.
        return "crowd-zone-geofence-${zone.extremePoints?.east}"
    }

    /**
     * Runs only when session logging to file is on: it saves the fix asynchronously on the scope
     * and appends a CALogData entry to the in-memory buffer.
     */
    private fun logData(location: Location) {
        if (crowdSensingManager.isLoggingSessionToFile) {
            val data = CALogData()

            scope.launch { saveLocation(this@CARecordingSessionHandler, location) }

            val distance =
                previousLocation?.let { location.distanceTo(it) } ?: 0f

            // Converted from milliseconds to seconds, e.g. 1500 ms becomes 1.5.
            data.mCreationTime = location.time / 1000.0
            data.mDevice = "android"
            // Heading, precision and speed use -1 when the fix does not carry that value.
            data.mHeading = if (location.hasBearing()) location.bearing.toInt() else -1
            data.mLatitude = location.latitude
            data.mLongitude = location.longitude
            data.mPrecision = if (location.hasAccuracy()) location.accuracy.toInt() else -1
            data.mSpeed = if (location.hasSpeed()) location.speed.toDouble() else -1.0
            data.mType = CADataPacketType.LOCATION.toString()
            data.mDistance = distance

            // Only a non-fused provider name is kept, as a debug marker.
            if (location.provider != null && location.provider != "fused") {
                data.debug = location.provider
            }

            logDataList.add(data)
        }
    }

    /**
     * Keeps the local state and the crowd sensing manager's copy in step.
     */
    private fun notifyLocationStateChange(state: LocationSensingState) {
        locationSensingState = state
        crowdSensingManager.updateLocationSensingState(state)
    }

    /**
     * Motion classification is updated only for sessions sensing in "mobility" mode.
     */
    private fun notifyMobilityControllerOfStateChange(state: CAMotionClassificationState) {
        if (sensingMode == "mobility") {
            core.motionClassificationController?.update(session.id, state)
        }
    }

    /**
     * Assembles a recording log from the session id, the authentication manager's license key and
     * user id, and the buffered entries.
     */
    private fun saveLog() {
        val logData = CARecordingLog()
        logData.mSessionId = session.id
        logData.mLicenseKey = authenticationManager.licenseKey
        logData.mUserId = authenticationManager.userId

        logData.mData = logDataList
    }

    /**
     * Replaces the sessionStartJob reference without cancelling the previous job, so
     * cancelSessionStartTimer reaches only the latest launch.
     */
    private fun scheduleSessionStart(startDelay: Long = 0) {
        sessionStartJob = scope.launch {
            delay(startDelay)
            startSessionRecording()
        }
    }

    // MARK: Start/Stop Section
    private fun scheduleSessionStartValidation(delay: Long) {
        // Cancelling first also drops a pending end-of-period check, leaving this validation as
        // the only timed wake-up.
        cancelSessionStartTimer()
        sessionStartJob = scope.launch {
            delay(delay)
            validateSessionState()
        }
    }

    private fun scheduleSessionTermination() {
        // Captured before launching so the delay is measured from the moment of scheduling, e.g.
        // an end at 10:30 scheduled at 10:00 waits 1,800,000 ms; an end already passed gives a
        // non-positive delay, which kotlinx delay returns from at once.
        val now = System.currentTimeMillis()
        // Its own job, so the start that ACTIVE has just scheduled keeps running.
        sessionTerminationJob?.cancel()
        sessionTerminationJob = scope.launch {
            // Without an active period or end time the coroutine exits and no re-check happens.
            val end = activePeriod?.end?.time ?: return@launch
            delay(end - now)
            validateSessionState()
        }
    }

    private fun startLocationTracking() {
        Timber.d(
            "RSH: startSessionRecording(), id[%s], endTime[$endTime]: ",
            session.id
        )
        sensingMode = qosParameters.sensingMode ?: "event"

        // Returning early avoids registering the same listener twice when ACTIVE and PENDING both
        // schedule a start.
        val subscribed = sensorManager?.hasActiveSubscription(this) == true
        if (subscribed) {
            Timber.d("RSH: startSessionRecording(): already subscribed")
            return
        }

        sensorManager?.registerLocationListener(qosParameters, this)

        // Each new tracking start begins a fresh log buffer.
        if (crowdSensingManager.isLoggingSessionToFile) {
            logDataList = mutableListOf()
        }
    }

    private fun startSessionGeofenceTracking() {
        Timber.v("Setting up geofences")
        val zones = session.zones
        // One circular geofence per zone, all delivered to the same listener.
        val fences = zones.map { createCAGeofence(geofenceNameForZone(it), it) }
        sensorManager?.registerGeofenceListener(geofenceEventListener, fences)
    }

    /**
     * Does nothing while crowd sensing is disabled; the state machine still moves, but no location
     * listener is registered.
     */
    fun startSessionRecording() {
        Timber.d("RSH: createStartTimerTask(): id[%s]", session.id)
        if (crowdSensingManager.isCrowdSensingEnabled) {
            startLocationTracking()
        }
    }

    /**
     * Fixed 100 m circle around the last known fix; leaving it produces a geofence exit that
     * triggers validation again.
     */
    private fun startStationaryGeofenceTrackingAt(currentLocation: Location) {
        // todo: select radius based on location precision?
        val geofence = CAGeofence(
            STATIONARY_GEOFENCE_NAME,
            currentLocation.latitude,
            currentLocation.longitude,
            100f
        )
        sensorManager?.registerGeofenceListener(geofenceEventListener, listOf(geofence))
    }

    private fun stopGeofenceTracking() {
        sensorManager?.unregisterGeofenceListener(geofenceEventListener)
    }

    private fun stopLocationTracking() {
        sensorManager?.unregisterLocationListener(this)
    }

    /**
     * Location updates are stopped before listeners hear that the session finished, so no further
     * fixes are delivered during teardown.
     */
    private fun stopSession() {
        cancelSessionStartTimer()
        stopLocationTracking()
        sessionStateListener.onSessionFinished(this)
        notifyMobilityControllerOfStateChange(CAMotionClassificationState.INACTIVE)
        notifyLocationStateChange(LocationSensingState.INACTIVE)
        stopGeofenceTracking()
        crowdSensingManager.notifyLibraryListener { listener -> listener.onCARecordingSessionEnded(scheduledSession) }
        if (crowdSensingManager.isLoggingSessionToFile) {
            saveLog()
        }
    }

    /**
     * All four inputs are assigned before validateState, so the machine evaluates one consistent
     * snapshot; isStationary defaults to false for callers that do not check it.
     */
    private fun updateStateMachine(
        isInZone: Boolean?,
        isInSchedule: Boolean,
        isInFuture: Boolean,
        isStationary: Boolean = false
    ) {
        stateMachine.isInZone = isInZone
        stateMachine.isInSchedule = isInSchedule
        stateMachine.isInFuture = isInFuture
        stateMachine.isStationary = isStationary
        stateMachine.validateState()
    }

    // MARK: Session Data Validation
    fun validateSessionState(location: Location? = null, date: Date = Date()) {
        Timber.v("sessionId[${session.id}]: location: $location date: $date")
        // Disabled crowd sensing reports out of zone, out of schedule and not in the future,
        // whatever the real schedule is.
        if (!crowdSensingManager.isCrowdSensingEnabled) {
            updateStateMachine(
                isInZone = false,
                isInSchedule = false,
                isInFuture = false
            )
            Timber.d("RSH: validateSessionState(): crowd sensing disabled")
        } else {
            val isInSchedule = session.isRunning()
            val isInFuture = session.isInFutureRelativeTo(date)
            // Null when no location is supplied, so the machine can tell "unknown" apart from
            // "outside".
            val isInZone = location?.let { session.isValidForLocation(it) }
            // Stationarity is checked only in "mobility" mode and only when a location is
            // available; otherwise it is false.
            val isStationary =
                if (sensingMode == "mobility" && location != null) stationaryModeDetector.isUserStationaryAtLocation(
                    location
                ) else false
            Timber.d(
                "sessionId[%s]: isInSchedule[%s], isInZone[%s], isInFuture[%s] isStationary[%s]",
                session.id, isInSchedule, isInZone, isInFuture, isStationary
            )
            updateStateMachine(
                isInZone = isInZone,
                isInSchedule = isInSchedule,
                isInFuture = isInFuture,
                isStationary = isStationary
            )
        }
    }

    /**
     * GEOFENCING counts as active because the session is still within its recording state, only
     * watching a stationary geofence instead of tracking.
     */
    fun isActive(): Boolean {
        return stateMachine.state == CASessionState.ACTIVE || stateMachine.state == CASessionState.GEOFENCING
    }

    fun isInZone(): Boolean {
        // An unknown zone state (null) counts as not in zone.
        return stateMachine.isInZone == true
    }

    // MARK: Helpers
    fun isSessionValid(): Boolean {
        // True for ACTIVE, SCHEDULED, PENDING and GEOFENCING.
        return stateMachine.state == CASessionState.ACTIVE || stateMachine.state == CASessionState.SCHEDULED || stateMachine.state == CASessionState.PENDING || stateMachine.state == CASessionState.GEOFENCING
    }

    /**
     * Enter and exit transitions are only logged; the decision always comes from
     * validateSessionState with the location attached to the event.
     */
    fun onGeofenceEvent(geofenceList: List<CAGeofence>, transitionType: Int, location: Location?) {
        Timber.v("Geofence event. Geofences: $geofenceList transitionType: $transitionType location: $location")
        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Timber.v("Listener: Inside monitored area")
        }
        if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
            Timber.v("Listener: Leaving monitored area, refreshing location tracking")
            val isInsideLastStationaryGeofence =
                geofenceList.find { it.id == STATIONARY_GEOFENCE_NAME }
                    ?.let { true } ?: false
            if (isInsideLastStationaryGeofence) {
                Timber.v("Listener: Leaving stationary geofence.")
            }
        }
        // location-aware check
        validateSessionState(location)
    }

    override fun onLocationAvailabilityChanged(isLocationAvailable: Boolean) {
        handleLocationAvailabilityChange(isLocationAvailable)
    }

    /**
     * Each fix is handled in its own coroutine, and the mutex keeps handleLocationUpdate runs from
     * overlapping.
     */
    override fun onLocationReady(location: Location, trackingMode: TrackingMode) {
        scope.launch {
            locationHandlingMutex.withLock {
                handleLocationUpdate(location)
            }
        }
    }

    override fun onScheduleCheck() {
        Timber.d("Schedule checked ticked for session: ${session.id}")
        validateSessionState()
    }

    /**
     * Location loss always marks motion classification INACTIVE, whatever the sensing mode. On
     * recovery the state from the last handled state change is restored: ACTIVE also reactivates
     * motion classification, PASSIVE is restored on its own, and any other previous state leaves
     * everything unchanged. lastSensingState itself is not modified here.
     */
    fun handleLocationAvailabilityChange(isLocationAvailable: Boolean) {
        val newState = if (!isLocationAvailable) {
            core.motionClassificationController?.update(
                session.id,
                CAMotionClassificationState.INACTIVE
            )
            LocationSensingState.INACTIVE
        } else if (lastSensingState == LocationSensingState.ACTIVE) {
            core.motionClassificationController?.update(
                session.id,
                CAMotionClassificationState.ACTIVE
            )
            LocationSensingState.ACTIVE
        } else {
            if (lastSensingState == LocationSensingState.PASSIVE) {
                LocationSensingState.PASSIVE
            } else {
                return
            }
        }
        notifyLocationStateChange(newState)
    }

    internal fun handleLocationUpdate(location: Location) {
        // Stored before filtering so GEOFENCING can use even rejected fixes.
        currentLocation = location
        val isInSchedule = session.isRunning()
        // A fix is stored only while the schedule is running and the fix lies inside the session
        // zones.
        val allowedToStore = isInSchedule && session.isValidForLocation(location)
        // The filter mode comes from the QoS parameters, not the sensingMode field.
        val filteredLocation = filterLocation(location, qosParameters.sensingMode)
        Timber.v("Passed location filter: ${filteredLocation != null} allowedToStore: $allowedToStore")
        if (filteredLocation != null && allowedToStore) {
            Timber.v("Passed location filter: $filteredLocation")
            sessionStateListener.onLocationReady(filteredLocation, this)
            // Logging
            logData(filteredLocation)
            previousLocation = location // we use the unfiltered locations for the distance filter
        } else {
            Timber.v("Location did not pass filter: $location")
        }
        // Validation runs for every fix, stored or not, so zone exits and stationarity are
        // detected from rejected fixes too.
        validateSessionState(location)
    }

    // MARK: Listeners
    override fun stateMachine(
        machine: CASessionStateMachine,
        didChangeState: CASessionState
    ) {
        Timber.d("SID: ${session.id} new state: $didChangeState")
        // Each branch performs the side effects for entering a state and yields the sensing state
        // to remember in lastSensingState; GEOFENCING and unhandled states return before that
        // assignment.
        val newLocationSensingState = when (didChangeState) {
            CASessionState.ACTIVE -> {
                // The period captured here bounds the termination check scheduled at the end of
                // this branch.
                activePeriod = CAScheduleUtility.nextEvent(session.schedule, Date())
                stopGeofenceTracking()
                // Starts recording immediately (zero delay) on the scope.
                scheduleSessionStart()
                sessionStateListener.onSessionStarted(this)
                crowdSensingManager.notifyLibraryListener { listener -> listener.onCAReachedRecordingZone(scheduledSession) }
                notifyMobilityControllerOfStateChange(CAMotionClassificationState.ACTIVE)
                notifyLocationStateChange(LocationSensingState.ACTIVE)
                scheduleSessionTermination()
                LocationSensingState.ACTIVE
            }
            CASessionState.PENDING -> {
                // Recording starts right away, but no sensing-state notification is sent; only
                // lastSensingState becomes ACTIVE.
                scheduleSessionStart()
                LocationSensingState.ACTIVE
            }
            CASessionState.SCHEDULED -> {
                cancelSessionStartTimer()
                stopLocationTracking()
                // While scheduled, zone geofences replace continuous location tracking until an
                // entry or a timer triggers revalidation.
                startSessionGeofenceTracking()
                notifyMobilityControllerOfStateChange(CAMotionClassificationState.INACTIVE)
                // Coming from ACTIVE means the user left the zone during a running period, so the
                // session is reported finished and the library is told about leaving the zone.
                if (machine.previousState == CASessionState.ACTIVE) {
                    sessionStateListener.onSessionFinished(this)
                    crowdSensingManager.notifyLibraryListener { listener -> listener.onCALeftRecordingZone(scheduledSession) }
                } else if (machine.isInSchedule) {
                    sessionStateListener.onSessionStarted(this)
                }
                // Outside the schedule and not in the future, the next validation is timed for the
                // next event's start, clamped to zero: a start five minutes away gives a delay of
                // 300000 ms.
                if (!machine.isInSchedule && !machine.isInFuture) {
                    val nextScheduleEvent =
                        CAScheduleUtility.nextEvent(session.schedule, Date())
                    if (nextScheduleEvent != null) {
                        val now = Date()
                        // The next event's start is asserted non-null.
                        val start = nextScheduleEvent.start!!
                        scheduleSessionStartValidation(if (start.time > now.time) start.time - now.time else 0L)
                    } else {
                        Timber.e("No next event found for session: ${session.id}. Cancelling scheduled start validation.")
                    }
                } else {
                    // Within or ahead of the schedule, sensing stays PASSIVE and a re-check is set
                    // for the current period's end.
                    notifyLocationStateChange(LocationSensingState.PASSIVE)
                    activePeriod = CAScheduleUtility.nextEvent(session.schedule, Date())
                    scheduleSessionTermination()
                }
                LocationSensingState.PASSIVE
            }
            CASessionState.GEOFENCING -> {
                // Without a stored fix nothing changes; a later transition into GEOFENCING can
                // retry.
                val location = currentLocation
                Timber.v("About to start stationary geofence tracking. Current location: $location")
                location?.let {
                    stopLocationTracking()
                    startStationaryGeofenceTrackingAt(location)
                    // The schedule checker calls onScheduleCheck, which revalidates while only the
                    // stationary geofence is watched.
                    scheduleChecker.schedule()
                } ?: run {
                    Timber.v("Missing current location to start stationary geofence tracking. Waiting for another opportunity.")
                }
                return
            }
            CASessionState.ENDED -> {
                // stopSession releases tracking, timers and geofences; disabling the checker stops
                // further schedule ticks.
                stopSession()
                scheduleChecker.disable()
                LocationSensingState.INACTIVE
            }
            else -> return
        }
        lastSensingState = newLocationSensingState
    }

    /**
     * Forces every input false, which the state machine evaluates like disabled crowd sensing.
     */
    fun terminateSession() {
        updateStateMachine(
            isInZone = false,
            isInSchedule = false,
            isInFuture = false
        )
    }

    /**
     * Only the session and both location filters are rebuilt; mQoSParams, the sensing modality and
     * sensingMode keep the values derived at construction.
     */
    internal fun updateSession(session: CACrowdSession) {
        this.session = session
        eventLocationFilter = CAEventLocationFilter(
            samplingRate = this.session.recordingQoS?.samplingRate?.toLong() ?: 30000,
            accuracyFilter = crowdSensingManager.mAdministrativeData?.locationAccuracyFilter
                ?: 75f,
            distanceFilter = this.session.recordingQoS?.distanceFilter ?: 0,
        )
        mobilityLocationFilter = CAMobilityLocationFilter(
            angleFilter = this.session.recordingQoS?.angleFilter ?: 15f,
            samplingRate = this.session.recordingQoS?.samplingRate?.toLong() ?: 30000L,
            accuracyFilter = crowdSensingManager.mAdministrativeData?.locationAccuracyFilter
                ?: 75f,
            distanceFilter = this.session.recordingQoS?.distanceFilter ?: 0
        )
    }

    companion object {
        /**
         * Geofence id used both when registering the stationary fence and when recognising it in
         * exit events.
         */
        private const val STATIONARY_GEOFENCE_NAME = "ca_crowd_stationary_geofence"
    }
}
