package de.talvevan.caframework.sfl.motionclassifier

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build

import androidx.core.content.ContextCompat

import com.google.android.gms.location.Geofence

import de.talvevan.caframework.CAActivityObserver
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.geofence.CAGeofenceListener
import de.talvevan.caframework.geofence.CAGeofenceManager
import de.talvevan.caframework.geofence.model.CAGeofence
import de.talvevan.caframework.motionClassifierController.CAMotionClassificationState
import de.talvevan.caframework.motionClassifierController.CAMotionClassifierControllerDelegate
import de.talvevan.caframework.sensing.CASensorManager
import de.talvevan.caframework.sensing.LocationSensingState
import de.talvevan.caframework.sfl.motionclassifier.motionSensor.MotionSensorManager
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEvent
import de.talvevan.caframework.sfl.motionclassifier.storage.CAMotionClassifierStorage
import de.talvevan.caframework.sfl.motionclassifier.storage.CATransportationMode
import de.talvevan.caframework.sfl.motionclassifier.tripleg.CATripleg
import de.talvevan.caframework.sfl.motionclassifier.tripleg.carbonEmissionReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Main implementation of motion classification functionality.
 *
 * This class coordinates between motion sensing, the foreground service
 * and data persistence. Classification is paused while the user stays inside
 * stationary geofences and resumed once the user leaves them.
 *
 * @property applicationContext Android application context for system service access
 * @property scope Coroutine scope for asynchronous operations, defaults to IO dispatcher
 * @see CAMotionClassifier The base class this class extends
 * @see MotionSensorManager Handles raw motion data collection and filtering
 */
class CAMotionClassifierImpl (
    val applicationContext: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
)
    : CAMotionClassifier(), CAGeofenceListener, CAMotionClassifierControllerDelegate,
    CAActivityObserver {
    /**
     * Invoked from handleClassificationEvent and cleared in release.
     */
    override var classificationEventListener: ((event: CAClassificationEvent, tripleg: CATripleg?) -> Unit)? = null

    /**
     * Tracks whether the user is currently stationary.
     *
     * Set when the user enters the stationary geofences. While true, enabling
     * the classifier has no effect until the user leaves the geofences again.
     */
    private var userIsStationary: Boolean = false

    private var motionClassifierStorage: CAMotionClassifierStorage =
        CAMotionClassifierStorage(applicationContext)

    /**
     * Passing this lets the motion sensor manager report filtered events back through
     * handleClassificationEvent.
     */
    private val motionSensorManager: MotionSensorManager = MotionSensorManager(this)

    /**
     * Read on every access rather than cached, so it follows whatever sensor manager CAManager
     * holds at that moment; when it is null, every state report and geofence call below is skipped
     * without notice.
     */
    private val sensorManager: CASensorManager?
        get() = CAManager.sensorManager

    init {
        // The controller calls back into didUpdateClassification, so its ACTIVE and INACTIVE
        // states drive enable and disable.
        CAManager.instance?.motionClassificationController?.delegate = this
        // Unregistering first leaves a single registration if this instance was already an
        // observer, so foreground and background callbacks are not delivered twice.
        CAManager.instance?.activityManager?.unregisterActivityObserver(this)
        CAManager.instance?.activityManager?.registerActivityObserver(this)
        // Attached so that CAManager's reset releases the classifier, as release() detaches it.
        CAManager.attachSFL(this)
    }

    override val geofenceManager: CAGeofenceManager?
        get() = sensorManager?.geofenceManager

    /**
     * Starts motion classification.
     *
     * This method:
     * 1. Checks the notification and location permissions needed for the foreground service.
     * 2. Starts the foreground service and subscribes the motion sensor manager to it.
     * 3. Reports the active location sensing state to the sensor manager.
     *
     * If the classifier is already enabled or the user is stationary, nothing is started.
     */
    override fun enable(): CAStatus {
        // A missing manager counts as a missing permission, so enable fails here rather than
        // continuing without a service.
        val hasNotificationsPermission = CAManager.instance?.foregroundServiceManager?.hasNotificationsPermission(applicationContext) ?: false
        if (!hasNotificationsPermission) {
            Timber.e("Classifier misses notification permissions to start foreground service.")
            return CAStatus.MISSING_NOTIFICATIONS_PERMISSION
        }

        // Fine and coarse location must both be granted; either one alone counts as missing. The
        // check only blocks when SDK_INT is above 33, and older versions continue without location
        // permission.
        val hasLocationPermissions = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // From Android 14 (SDK_INT 34) onwards, we need the location permission to start a foreground service
        if (!hasLocationPermissions && Build.VERSION.SDK_INT > 33) {
            Timber.e("Classifier misses location permissions to start foreground service.")
            return CAStatus.MISSING_LOCATION_PERMISSIONS
        }

        Timber.v("Enabling motion classification. isEnabled: ${isEnabled()} userIsStationary: $userIsStationary")

        // While stationary this returns OK without starting anything; classification resumes from
        // the geofence exit branch in onEvent, not from here.
        if (!isEnabled() && !userIsStationary) {
            Timber.d("Enabling motion classification.")
            // The service is started before the motion sensor manager subscribes to it. OK is
            // returned even if these calls are skipped because the manager is null.
            CAManager.instance?.foregroundServiceManager?.startService(applicationContext)
            enableClassifier()
            sensorManager?.onStateChanged(LocationSensingState.ACTIVE, this)
        } else {
            Timber.v("Already enabled.")
        }
        return CAStatus.OK
    }

    /**
     * Stops motion classification.
     *
     * This method:
     * 1. Unsubscribes the motion sensor manager from the foreground service manager.
     * 2. Stops the foreground service.
     * 3. Stops the stationary geofences, resets the stationary flag and reports the inactive
     *    location sensing state.
     *
     * If the classifier is neither enabled nor paused inside the stationary geofences, this method
     * performs no action.
     */
    override fun disable(): CAStatus {
        // While stationary the motion sensor manager is unsubscribed, but the service started by
        // enable still runs, so it is stopped here too.
        if (isEnabled() || userIsStationary) {
            Timber.d("Disabling motion classification.")
            CAManager.instance?.foregroundServiceManager
                ?.unsubscribe(motionSensorManager)
            CAManager.instance?.foregroundServiceManager
                ?.stopService(applicationContext)
            disableClassifier()
            // Stopped too, so no later geofence event pauses or resumes the disabled classifier.
            stopRegionMonitoringGeofences()
            // Cleared so that a later enable is not blocked by a stationary state left over from
            // before.
            userIsStationary = false
            sensorManager?.onStateChanged(LocationSensingState.INACTIVE, this)
        } else {
            Timber.v("Already disabled.")
        }
        return CAStatus.OK
    }

    /**
     * Subscribes for classification.
     */
    internal fun enableClassifier() {
        // Prevents a double subscription, since both enable and the geofence exit path lead here.
        if (CAManager.instance?.foregroundServiceManager?.isSubscribed(motionSensorManager) == true) {
            Timber.d("Already subscribed to foreground service.")
            return
        }
        Timber.d("Subscribing to foreground service. FSM: ${CAManager.instance?.foregroundServiceManager}")
        CAManager.instance?.foregroundServiceManager?.subscribe(motionSensorManager)
    }

    /**
     * Unsubscribes the motion sensor manager from the foreground service.
     */
    internal fun disableClassifier() {
        CAManager.instance?.foregroundServiceManager?.unsubscribe(motionSensorManager)
    }

    /**
     * Retrieves trip legs (continuous segments with the same transportation mode)
     * within a specified time range.
     *
     * Trip legs provide a higher-level view of movement, representing continuous
     * activities with the same transportation mode rather than individual classification points.
     *
     * @param from Start time in milliseconds since Unix epoch
     * @param to End time in milliseconds since Unix epoch
     * @return List of trip legs within the specified time range
     */
    override suspend fun getTriplegs(from: Long, to: Long): List<CATripleg> {
        // Falls back to "defaultTAG" when no manager instance exists; wipeUserData and the
        // retention cleanup use the same fallback, so all three must change together.
        val localTAG = CAManager.instance?.localTAG ?: "defaultTAG"
        return motionClassifierStorage.getTriplegsByLocalTag(localTAG, from, to)
    }

    /**
     * Retrieves trip legs for a specific user identified by local tag within a specified time range.
     *
     * This method is useful for multi-user scenarios where different users' data needs to be separated.
     *
     * @param localTag Unique identifier for the user whose trip legs to retrieve
     * @param from Start time in milliseconds since Unix epoch
     * @param to End time in milliseconds since Unix epoch
     * @return List of trip legs for the specified user within the given time range
     */
    override suspend fun getTriplegsByLocalTag(localTag: String, from: Long, to: Long): List<CATripleg> {
        return motionClassifierStorage.getTriplegsByLocalTag(localTag, from, to)
    }

    /**
     * Stub kept for compatibility; event persistence was removed.
     *
     * @return Always an empty list
     */
    @Deprecated("Event persistence removed. Stubs will be removed soon.")
    override suspend fun getEvents(
        from: Long,
        to: Long,
    ): List<CAClassificationEvent> {
        return emptyList()
    }

    /**
     * Stub kept for compatibility; event persistence was removed.
     *
     * @return Always an empty list
     */
    @Deprecated("Event persistence removed. Stubs will be removed soon.")
    override suspend fun getEventsByLocalTag(
        localTag: String,
        from: Long,
        to: Long,
    ): List<CAClassificationEvent> {
        return emptyList()
    }

    override suspend fun deleteTriplegs(from: Long, to: Long) {
        motionClassifierStorage.deleteTriplegs(from, to)
    }

    @Deprecated("Event persistence removed. Stubs will be removed soon.")
    override suspend fun deleteEvent(event: CAClassificationEvent) {
        // only stub - no-op
    }

    /**
     * Stub kept for compatibility; event persistence was removed.
     */
    @Deprecated("Event persistence removed. Stubs will be removed soon.")
    override suspend fun injectClassificationEvent(event: CAClassificationEvent) {
        // only stub - no-op
    }


    override fun release() {
        // ensure nothing keeps receiving or forwarding events
        this.disable()
        classificationEventListener = null

        // detach the classifier instance from the manager
        CAManager.detachSFL(this)

        // Reset last, after the instance has been detached from CAManager.
        initialisationStatus = CAStatus.NOT_INITIALIZED
    }

    /**
     * Completely removes all motion data collected by the classifier.
     *
     * Use this method when:
     * - User opts to delete all their movement history
     * - App is being completely reset
     * - Starting fresh for a new user on the same device
     */
    override suspend fun clearAllData() {
        motionClassifierStorage.clearAll()
    }

    /**
     * Completely removes all motion data collected by the classifier for a specific user.
     *
     * Use this method when:
     * - User opts to delete all their movement history
     * - App is being completely reset
     * - Starting fresh for a new user on the same device
     *
     * @param localTag Unique identifier for the user whose data to clear
     */
    override suspend fun wipeUserData(localTag: String) {
        motionClassifierStorage.clearAllByLocalTag(localTag)
    }

    /**
     * Completely removes all motion data collected for the current user.
     *
     * Use this method when:
     * - User opts to delete all their movement history
     * - App is being completely reset
     * - Starting fresh for a new user on the same device
     *
     * The operation runs on the IO coroutine dispatcher to prevent UI thread blocking.
     */
    override suspend fun wipeUserData() {
        // Switches to the IO dispatcher itself, so callers may invoke it from the main thread.
        withContext(Dispatchers.IO) {
            val localTAG: String = CAManager.instance?.localTAG ?: "defaultTAG"
            motionClassifierStorage.clearAllByLocalTag(localTAG)
        }
    }

    /**
     * Updates the carbon emission factor for a specific transportation mode.
     *
     * @param forTransportMode Transportation mode to update
     * @param value New emission factor
     */
    override fun updateCarbonEmission(forTransportMode: CATransportationMode, value: Double) {
        // Replaces any factor already stored for that mode in the shared reference.
        carbonEmissionReference.put(forTransportMode, value)
    }

    /**
     * Checks if the classifier is currently active.
     *
     * This is equivalent to checking if the motion sensor manager is running,
     * which serves as an indicator that the classification pipeline is operational.
     *
     * @return true if classification is currently active, false otherwise
     */
    override fun isEnabled(): Boolean {
        return motionSensorManager.isRunning
    }

    /**
     * Stops monitoring stationary geofences.
     * This method is called to stop listening for geofence events when
     * the user is no longer considered stationary.
     * It is typically called when the user starts moving again.
     */
    private fun stopRegionMonitoringGeofences() {
        Timber.v("Stopping to monitor stationary geofences.")
        sensorManager?.unregisterGeofenceListener(this)
    }

    /**
     * Starts monitoring stationary geofences.
     * This method is called when the user is considered stationary, enabling the listener
     * and registering two geofences with 50m and 70m radius at the provided location.
     */
    internal fun startRegionMonitoring(location: Location) {
        Timber.v("Starting to monitor stationary geofences.")
        val geofenceList: MutableList<CAGeofence> = mutableListOf()

        // These ids must match the list checked in onEvent; a renamed id would no longer resume
        // classification on exit.
        val mainGeofenceId = "MotionClassifierGeofence-Main"
        val backupGeofenceId = "MotionClassifierGeofence-Backup"

        val expectedRadius = 50.0f
        // Both fences share one centre. Since onEvent accepts either id on exit, leaving the 70 m
        // fence is enough to resume even if no exit arrives for the 50 m fence.
        val backupRadius = 70.0f

        val mainGeofence = CAGeofence(
            mainGeofenceId,
            location.latitude,
            location.longitude,
            expectedRadius
        )

        // Larger backup geofence around the same location
        val backupGeofence = CAGeofence(
            backupGeofenceId,
            location.latitude,
            location.longitude,
            backupRadius
        )
        geofenceList.add(mainGeofence)
        geofenceList.add(backupGeofence)

        sensorManager?.registerGeofenceListener(this, geofenceList)
    }

    /**
     * Controller did Update Classification State
     */
    override fun didUpdateClassification(state: CAMotionClassificationState) {
        Timber.v("Controller did update classification state: $state")
        when (state) {
            CAMotionClassificationState.ACTIVE -> {
                enable()
            }

            CAMotionClassificationState.INACTIVE -> {
                disable()
                // Geofences are stopped even when disable did nothing, so a later exit event
                // cannot resubscribe the classifier.
                stopRegionMonitoringGeofences()
                // disable has cleared the flag; this covers a geofence entry that set it again
                // meanwhile, and reports INACTIVE once more.
                if (userIsStationary) {
                    userIsStationary = false
                    sensorManager?.onStateChanged(LocationSensingState.INACTIVE, this)
                }
            }

            else -> {
                // do nothing
            }
        }
    }

    /**
     * Handles the classification event coming from [MotionSensorManager].
     *
     * @param filteredEvent The filtered classification event
     * @param currentTripleg The current tripleg, may be null
     */
    fun handleClassificationEvent(
        filteredEvent: CAClassificationEvent,
        currentTripleg: CATripleg?
    ) {
        classificationEventListener?.invoke(filteredEvent, currentTripleg)
    }

    /**
     * Callback for geofence events
     *
     * This method handles geofence transition events (enter, exit) and performs appropriate
     * actions based on the geofence state.
     * @param geofenceList a list of Geofences that triggered these events
     * @param transitionType type of the triggering region transition
     * @param location Location object containing the current user location
     */
    override fun onEvent(
        geofenceList: List<CAGeofence>,
        transitionType: Int,
        location: Location?
    ) {
        Timber.d("Received geofence event. GeofenceIDs: ${geofenceList.map { it.id }} transitionType: $transitionType location: $location")
        Timber.v("Geofences: $geofenceList")
        // 1 is the enter transition
        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // Any enter event pauses classification, whatever geofence ids it carries. Only the
            // subscription is dropped: the foreground service stays started, and the state is
            // reported as PASSIVE rather than INACTIVE.
            disableClassifier()
            Timber.d("User is inside geofences ${geofenceList.map { it.id }}")

            sensorManager?.onStateChanged(LocationSensingState.PASSIVE, this)
            userIsStationary = true
        } else {
            Timber.d("User is outside geofences ${geofenceList.map { it.id }}")

            val mainGeofences = listOf(
                "MotionClassifierGeofence-Main",
                "MotionClassifierGeofence-Backup",
                "StationaryGeofence"
            )
            // Every transition other than 1 is handled as an exit. Only exits from the listed ids
            // resume classification; exits from other geofences are ignored.
            val found = geofenceList.filter { mainGeofences.contains(it.id) }

            if (found.isNotEmpty()) {
                // Monitoring is stopped before resubscribing. If both fences report an exit, the
                // guard in enableClassifier still prevents a second subscription.
                stopRegionMonitoringGeofences()
                enableClassifier()
                sensorManager?.onStateChanged(LocationSensingState.ACTIVE, this)
                userIsStationary = false
            }
        }
    }

    override fun onLocationAvailabilityChanged(available: Boolean) {
        // Reports INACTIVE whether availability was gained or lost; the classifier's own
        // subscription is left unchanged.
        sensorManager?.onStateChanged(LocationSensingState.INACTIVE, this)
    }

    /**
     * Called when the app enters foreground mode.
     * Cleans up data that is out of the retention period.
     */
    override fun onForegroundMode() {
        Timber.d("Entered foreground mode.")
        // The returned Job is not kept, so the cleanup runs in the background and is neither
        // awaited nor cancelled here.
        cleanUpDataOutOfRetentionPeriod()
    }

    /**
     * Deletes tripleg data older than the retention period for the current user.
     *
     * This method is called when the app enters foreground mode.
     * It retrieves the current local tag and calls the storage to delete out-of-retention data asynchronously.
     *
     * @return Job representing the coroutine launched for the cleanup task
     */
    private fun cleanUpDataOutOfRetentionPeriod(): Job {
        return scope.launch {
            val localTAG: String = CAManager.instance?.localTAG ?: "defaultTAG"
            Timber.v("Deleting out of retention period tripleg and event data for localTag: $localTAG")
            motionClassifierStorage.deleteTriplegDataOlderThanRetentionPeriodByTag(localTAG)
        }
    }

    /**
     * Called when the app enters background mode.
     */
    override fun onBackgroundMode() {
        Timber.d("Entered background mode.")
    }

    @Deprecated("Event persistence removed. Stubs will be removed soon.")
    override suspend fun allEvents(): List<CAClassificationEvent> {
        return emptyList()
    }
}
