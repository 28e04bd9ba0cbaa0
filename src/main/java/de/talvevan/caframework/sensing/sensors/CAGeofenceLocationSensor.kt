/*
 * Keeps a list of geofence listeners and geofences and mirrors both into a CAGeofenceManager that
 * is created when the foreground service confirms the subscription. A handler on the main looper
 * runs a check every 10 seconds that reads permission and location-enabled state. When the
 * combined availability flips, it notifies listeners, and it pushes the lists to the manager again
 * the first time permission appears after being absent. Adding or removing a listener changes the
 * stored lists and pushes them only once a manager exists. Stopping the service empties the
 * manager and stops the check from rescheduling itself.
 */
package de.talvevan.caframework.sensing.sensors

import android.os.Handler
import android.os.Looper
import de.talvevan.caframework.foregroundService.ForegroundService
import de.talvevan.caframework.foregroundService.ForegroundServiceSubscriber
import de.talvevan.caframework.geofence.CAGeofenceListener
import de.talvevan.caframework.geofence.CAGeofenceManager
import de.talvevan.caframework.geofence.model.CAGeofence
import timber.log.Timber
import java.util.concurrent.TimeUnit

class CAGeofenceLocationSensor: ForegroundServiceSubscriber() {
    var geofenceManager: CAGeofenceManager? = null


    private val handler = Handler(Looper.getMainLooper())

    var serviceStopped: Boolean = false

    val listeners: MutableList<CAGeofenceListener> = mutableListOf()
    val geofences: MutableList<CAGeofence> = mutableListOf()

    /**
     * Starts true, so the first availability callback listeners can receive is a change to false.
     */
    private var locationAvailability = true

    /**
     * Set after a synchronise on seeing permission and cleared when permission is lost, so
     * regaining permission pushes the lists again.
     */
    private var didRefreshSensorStateAfterPermissionCheck = false

    // Re-checks permission and location state every cycle until the service stops.
    private val locationPermissionCheckRunnable: Runnable = Runnable {
        val hasLocationPermission = geofenceManager?.hasLocationPermission()
        val isLocationEnabled = geofenceManager?.isLocationEnabled()
        Timber.d("hasLocationPermission: [%b], ${listeners.size}", hasLocationPermission)

        // A null result, as before any manager exists, counts as unavailable.
        setLocationAvailability(isLocationEnabled == true && hasLocationPermission == true)

        if (hasLocationPermission == true && !didRefreshSensorStateAfterPermissionCheck) {
            synchronise()
            didRefreshSensorStateAfterPermissionCheck = true
        } else if (hasLocationPermission == false && didRefreshSensorStateAfterPermissionCheck) {
            didRefreshSensorStateAfterPermissionCheck = false
        }

        if (!serviceStopped)
            scheduleLocationPermissionCheck()
    }

    init {
        scheduleLocationPermissionCheck()
    }

    private fun scheduleLocationPermissionCheck() {
        // Removing any pending run first keeps at most one check queued, so calls from init and
        // subscriptionConfirmed don't stack.
        handler.removeCallbacks(locationPermissionCheckRunnable)
        handler.postDelayed(locationPermissionCheckRunnable, TimeUnit.SECONDS.toMillis(10))
    }

    private fun setLocationAvailability(value: Boolean) {
        if (locationAvailability != value) {
            locationAvailability = value

            listeners.forEach { listener -> listener.onLocationAvailabilityChanged(value) }
        }
    }

    private fun synchronise() {
        // Replaces the manager's listeners with exactly this sensor's list rather than appending.
        geofenceManager?.caGeofenceListeners?.clear()
        geofenceManager?.caGeofenceListeners?.addAll(listeners)

        geofenceManager?.setGeofences(geofences)
    }

    fun addListenerWithGeofences(geofenceListener: CAGeofenceListener, geofences: List<CAGeofence>) {
        if (!this.listeners.contains(geofenceListener)) {
            this.listeners.add(geofenceListener)
        }

        // Existing geofences come first, so on a shared id the stored one is kept: stored A,B plus
        // new B',C gives A,B,C.
        val mergedGeofences = (this.geofences + geofences).distinctBy { it.id }
        this.geofences.clear()
        this.geofences.addAll(mergedGeofences)

        geofenceManager?.also {
            synchronise()
        }
    }

    override fun onServiceStopped(service: ForegroundService) {
        Timber.d("Geofence location sensor stopped.")

        // The sensor's own lists stay intact, so the next subscriptionConfirmed restores them into
        // the new manager.
        geofenceManager?.removeAllGeofenceListeners()
        geofenceManager?.setGeofences(listOf())

        this.serviceStopped = true
    }

    fun removeListenerWithGeofences(geofenceListener: CAGeofenceListener, geofences: List<CAGeofence>) {
        listeners.remove(geofenceListener)
        // Matches by equality, not by id as the merge above does.
        this.geofences.removeAll { geofences.contains(it) }

        this.geofenceManager?.also {
            synchronise()
        }
    }

    override fun subscriptionConfirmed(service: ForegroundService) {
        Timber.d("Subscription confirmed.")

        // A new manager on every confirmation, filled at once from the stored lists. The checks
        // that a stopped service ended start again.
        this.geofenceManager = CAGeofenceManager(service)
        this.serviceStopped = false
        scheduleLocationPermissionCheck()

        synchronise()
    }
}
