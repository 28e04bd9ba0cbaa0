package de.talvevan.caframework.geofence

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

import de.talvevan.caframework.geofence.model.CAGeofence
import de.bellevia.talvevan.caframework.R

import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * CAGeofenceTransitionHandler represents a handler that should react on Geofence events and listener
 * and the other way around. Upon starting the handler a worker is scheduled to get the user's location.
 * The location is passed to the [CAGeofenceManager] for checking the geofence transitions.
 *
 * @property geofenceManager Manager that manages all geofences.
 */
class CAGeofenceTransitionHandler(private val applicationContext: Context, internal val geofenceManager: CAGeofenceManager) {

    /**
     * A flag determining if the location worker should be run or not.
     */
    internal var locationWorkerEnabled = false

    /**
     * Counts the scheduling loops started, so a loop that a later start() replaced ends.
     */
    private var locationLoop = 0

    /**
     * Returns the default [OneTimeWorkRequest] configured for the [GeofenceLocationWorker].
     *
     * @return [OneTimeWorkRequest]
     */
    private fun createWorkRequest() : OneTimeWorkRequest {
        // NOT_REQUIRED lets the worker run offline, because it only reads the device location.
        val networkConstraints = Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()

        return OneTimeWorkRequest
            .Builder(GeofenceLocationWorker::class.java)
            .setConstraints(networkConstraints)
            .build()
    }
    
    /**
     * Returns a string describing a geofence transition (populated with the triggered geofences).
     *
     * @param geofenceTransition The geofence transition type.
     * @param triggeringGeofences The list of geofences, which triggered the transition.
     * @return String representation of the geofence transition event.
     */
    private fun getGeofenceTransitionDetails(geofenceTransition: Int, triggeringGeofences: List<Geofence>): String {
        // This text is only used for logging.
        val geofenceTransitionString = getTransitionString(geofenceTransition)

        val triggeringGeofencesIdsList: ArrayList<String> = ArrayList()
        for (geofence in triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.requestId)
        }

        // For geofences with ids "a" and "b", this yields the transition text followed by ": a,
        // b". An empty list leaves nothing after the colon.
        return "$geofenceTransitionString: ${TextUtils.join(", ", triggeringGeofencesIdsList)}"
    }

    /**
     * Returns the transition type as a string.
     * @param transitionType Type of the transition.
     * @return String representing the passed transition type.
     */
    private fun getTransitionString(transitionType: Int): String {
        return when (transitionType) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> { applicationContext.getString(R.string.geofence_transition_entered) }
            Geofence.GEOFENCE_TRANSITION_EXIT -> { applicationContext.getString(R.string.geofence_transition_exited) }
            else -> applicationContext.getString(R.string.unknown_geofence_transition)
        }
    }

    /**
     * Checks if another update should be scheduled and schedules it if needed.
     */
    private fun scheduleLocationUpdates() {
        // Work is enqueued and observed on the main looper because LiveData.observeForever must be
        // called on the main thread.
        val uploadHandler = Handler(Looper.getMainLooper())
        val loop = ++locationLoop
        // An object expression is used so that `this` in postDelayed refers to this Runnable. That
        // lets each finished run re-post itself.
        uploadHandler.post(object : Runnable {
            override fun run() {
                val workRequest = createWorkRequest()
                val instance = WorkManager.getInstance(applicationContext)
                instance.enqueue(workRequest)

                val workInfoByIdLiveData = instance.getWorkInfoByIdLiveData(workRequest.id)
                // Each run enqueues a fresh request and observes only that request's id, until it
                // finishes.
                lateinit var observer: Observer<WorkInfo>
                observer = Observer {
                    Timber.v("Worker state: ${it.state}")

                    // All three terminal states count, so the loop continues even after the worker
                    // failed or was cancelled. A worker returning retry is not terminal, so
                    // WorkManager's retries finish before the next cycle.
                    val finished = it.state == WorkInfo.State.SUCCEEDED || it.state == WorkInfo.State.CANCELLED || it.state == WorkInfo.State.FAILED
                    val anyGeofencesAvailable = !geofenceManager.getGeofences().isEmpty()
                    if (finished) workInfoByIdLiveData.removeObserver(observer)

                    // The loop ends once there are no geofences left, stop() has cleared the flag
                    // or a later start() began another loop. stop() does not cancel queued work; it
                    // only prevents the next re-post.
                    if (finished && anyGeofencesAvailable && locationWorkerEnabled && loop == locationLoop) {
                        val nextLocationUpdateTime = geofenceManager.getNextUpdateTime()
                        Timber.v("CAGeofence worker location update in $nextLocationUpdateTime")
                        // nextUpdateTime is in seconds: a value of 60 delays the next run by 60000
                        // ms.
                        uploadHandler.postDelayed(this, TimeUnit.SECONDS.toMillis(nextLocationUpdateTime))
                    }
                }
                workInfoByIdLiveData.observeForever(observer)
            }
        })
    }

    /**
     * Handles the geofence event received in the intent coming from event BroadcastReceiver.
     *
     * @param intent Intent received by the Broadcast Receiver handling Geofence events.
     */
    fun handleGeofenceEvent(intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)

        val location = geofencingEvent?.triggeringLocation
        // Error events are logged and dropped, and no listener is notified.
        if (geofencingEvent != null && geofencingEvent.hasError()) {
            val errorMessage = GeofenceErrorMessages.getErrorString(applicationContext, geofencingEvent.errorCode)
            Timber.e(errorMessage)
            return
        }

        // Send notification and log the transition details.
        val geofenceTransition = geofencingEvent?.geofenceTransition

        // A null event gives a null transition. That falls to the else branch and is logged as
        // invalid.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Triggering geofences may be null; they are treated as none.
            val triggeringGeofences = geofencingEvent.triggeringGeofences ?: emptyList()
            val geofenceTransitionDetails = getGeofenceTransitionDetails(geofenceTransition, triggeringGeofences)
            val triggeringCaGeofences = geofenceManager.geofencesToCAGeofences(triggeringGeofences)

            // Listeners are only called when at least one triggering geofence is converted to a
            // CAGeofence.
            if (!triggeringCaGeofences.isEmpty()) {
                notifyGeofenceListeners(geofenceManager, geofenceTransition, triggeringCaGeofences, geofencingEvent.triggeringLocation)
            }

            Timber.i("Geofence transition details: $geofenceTransitionDetails")
        } else {
            Timber.e(applicationContext.getString(R.string.geofence_transition_invalid_type, geofenceTransition))
        }
    }

    /**
     * Notifies all geofence listeners about a new event (entering geofences, exiting geofences or simple location change).
     *
     * @param geofenceManager Manager handling the geofences.
     * @param geofenceTransition Geofence transition type (e.g. Geofence.GEOFENCE_TRANSITION_ENTER).
     * @param geofences List of geofences triggering the transaction.
     * @param location Current location of the user when the transaction occurred.
     */
    internal fun notifyGeofenceListeners(
        geofenceManager: CAGeofenceManager,
        geofenceTransition: Int,
        geofences: List<CAGeofence>,
        location: Location? = null
    ) {
        // Every listener receives the same list and transition, in the manager's listener order.
        geofenceManager.caGeofenceListeners.forEach { caGeofenceListener ->
            Timber.d("Notifying geofence listener: $geofenceTransition")
            caGeofenceListener.onEvent(geofences, geofenceTransition, location)
        }
    }

    /**
     * Notifies all listeners when a user moved to a different location.
     *
     * @param geofenceManager Manager handling the changed location.
     * @param location New location.
     */
    internal fun onPassiveLocationChanged(geofenceManager: CAGeofenceManager, location: Location?) {
        // Null locations are ignored, so listeners never receive null from here.
        if (location == null) return

        geofenceManager.caGeofenceListeners.forEach { caGeofenceListener ->
            Timber.d("On location changed: $location")
            caGeofenceListener.onLocationChanged(geofenceManager, location)
        }
    }

    /**
     * Starts the location worker to get the user's current location.
     */
    fun start() {
        // This guard stops repeated start() calls from starting a second scheduling loop while one
        // is running.
        if (!locationWorkerEnabled) {
            scheduleLocationUpdates()
        }

        locationWorkerEnabled = true
    }

    /**
     * Stops the geofence's location worker.
     */
    fun stop() {
        locationWorkerEnabled = false
    }
}
