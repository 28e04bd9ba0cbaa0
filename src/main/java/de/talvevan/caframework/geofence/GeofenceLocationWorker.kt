package de.talvevan.caframework.geofence

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import de.talvevan.caframework.CAManager

import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * The worker loading location data from the device.
 *
 * The worker can be used to request the device's location update. The worker ends after
 * the passed location is checked by the [CAGeofenceManager].
 *
 * @property appContext Context of the application.
 * @param workerParams Object for setting up the worker.
 */
open class GeofenceLocationWorker(private val appContext: Context, workerParams: WorkerParameters): CoroutineWorker(appContext, workerParams) {

    /**
     * Request the location update from the device.
     *
     * @return ListenableWorker.Result.success on success, ListenableWorker.Result.retry on failure.
     */
    override suspend fun doWork(): Result =
        withContext(Dispatchers.Main) {
            // doWork runs on Dispatchers.Main. The fused callback is delivered on the main looper,
            // and LocationManager.requestLocationUpdates without a looper needs a looper on the
            // calling thread.
            return@withContext try {
                Timber.d("Geofence location worker is running.")
                val location = requestLocation()

                Timber.d("Received location: $location")
                check(location)

                Result.success()
            } catch (exception: Exception) {
                Timber.e("Geofence location worker running failed: $exception")
                // Any exception makes WorkManager re-run the worker with its backoff instead of
                // ending the work.
                Result.retry()
            }
        }

    /**
     * Requests the location from the device using the FusedLocationProviderClient.
     *
     * Note that the FusedLocationProviderClient still requires the Google Play Services.
     *
     * @param continuation Continuation to resume after the location was received.
     * @return Removes the location updates.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocationFromFusedClient(continuation: CancellableContinuation<Location>): () -> Unit {
        val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(appContext)
        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                Timber.d("Fused location client received update: $locationResult")

                // The fused client and the LocationManager race for the same continuation. Only
                // the first result resumes it, because resuming twice throws.
                if (continuation.isActive) {
                    // A result may hold a batch of locations; the last one is used.
                    continuation.resume(locationResult.locations.last())
                }

                // Updates are removed after the first result, even when another source already
                // resumed the continuation.
                fusedLocationClient.removeLocationUpdates(this)
            }
        }

        // The request asks for high accuracy every 1 s without waiting for an accurate fix.
        // Batches are delayed by at most 1 s, and cached fixes older than 1 s are not used.
        val locationRequest = LocationRequest
                .Builder(TimeUnit.SECONDS.toMillis(1))
                .setWaitForAccurateLocation(false)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateDelayMillis(TimeUnit.SECONDS.toMillis(1))
                .setMaxUpdateAgeMillis(TimeUnit.SECONDS.toMillis(1))
                .build()

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        return { fusedLocationClient.removeLocationUpdates(locationCallback) }
    }

    /**
     * Requests the location from the device using the LocationManager.
     *
     * @param continuation Continuation to resume after the location was received.
     * @return Removes the location updates.
     */
    private fun requestLocationFromLocationManager(continuation: CancellableContinuation<Location>): () -> Unit {
        // If the service is missing, no provider is registered below, and only the fused client
        // can resume.
        val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Timber.d("Location manager received location: $location")

                if (continuation.isActive) {
                    continuation.resume(location)
                }

                locationManager?.removeUpdates(this)
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                Timber.d("provider: $provider status: $status extras: $extras")
            }
        }

        val providers = locationManager?.allProviders
        // The interval is 5000 ms and the minimum distance is 0.1 m.
        val providerUpdateInMillis = TimeUnit.SECONDS.toMillis(5)       // 5s update interval.
        val minimalDistanceForUpdateInMeters = 0.1f                     // 0,1m movement.

        // LocationManager.FUSED_PROVIDER exists only from API 31 (S).
        if (providers != null && providers.contains(LocationManager.FUSED_PROVIDER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            locationManager?.requestLocationUpdates(LocationManager.FUSED_PROVIDER, providerUpdateInMillis, minimalDistanceForUpdateInMeters, locationListener)
        }

        // The same listener is registered with every available provider, so one removeUpdates call
        // unregisters it from all of them.
        if (providers != null && providers.contains(LocationManager.GPS_PROVIDER)) {
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, providerUpdateInMillis, minimalDistanceForUpdateInMeters, locationListener)
        }

        if (providers != null && providers.contains(LocationManager.PASSIVE_PROVIDER)) {
            locationManager?.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, providerUpdateInMillis, minimalDistanceForUpdateInMeters, locationListener)
        }

        if (providers != null && providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, providerUpdateInMillis, minimalDistanceForUpdateInMeters, locationListener)
        }
        return { locationManager?.removeUpdates(locationListener) }
    }

    /**
     * Sends the received location to the GeofenceManager for checking the current location.
     *
     * @param location Current location passed to the GeofenceManager for checking the location and
     * informing all geofence listeners.
     */
    protected open fun check(location: Location) {
        // Without a sensor manager, the location is dropped but the work still reports success.
        val geofenceManager: CAGeofenceManager? = this.geofenceManager
        if (geofenceManager != null) {
            // The location is stored before notifying, since checkGeofenceTransition takes no
            // location argument.
            geofenceManager.setLocation(location)
            notifyGeofencesListeners(geofenceManager, location)
        }
    }

    /**
     * Returns the geofence manager.
     *
     * @return The manager managing all geofences.
     */
    protected open val geofenceManager: CAGeofenceManager?
        get() {
            val sensorManager = CAManager.sensorManager
            return if (sensorManager != null) sensorManager.geofenceManager else null
        }

    /**
     * Notifies all listeners about geofence or passive location state changes.
     *
     * @param geofenceManager Manager managing the geofences.
     * @param location Location to notify the listeners about.
     */
    protected open fun notifyGeofencesListeners(geofenceManager: CAGeofenceManager, location: Location) {
        // The transition check runs even when there are no listeners.
        val (enteredFences, exitedFences) = geofenceManager.checkGeofenceTransition()
        val geofenceTransitionHandler = geofenceManager.geofenceTransitionHandler

        if (geofenceManager.caGeofenceListeners.isNotEmpty()) {
            if (enteredFences.size > 0) {
                geofenceTransitionHandler.notifyGeofenceListeners(geofenceManager, Geofence.GEOFENCE_TRANSITION_ENTER, enteredFences, location)
            }

            if (exitedFences.size > 0) {
                geofenceTransitionHandler.notifyGeofenceListeners(geofenceManager, Geofence.GEOFENCE_TRANSITION_EXIT, exitedFences, location)
            }

            // The plain location change is reported after any enter and exit notifications.
            geofenceTransitionHandler.onPassiveLocationChanged(geofenceManager, location)
        }
    }

    /**
     * Requests the location update.
     *
     * @return The first location received from the fused client or the location manager.
     */
    suspend fun requestLocation(): Location {
        // There is no timeout here. The call stays suspended until a location callback resumes it
        // or the coroutine is cancelled; either way both sources' updates are removed.
        val removeUpdates = mutableListOf<() -> Unit>()
        return try {
            suspendCancellableCoroutine { continuation ->
                removeUpdates.add(requestLocationFromFusedClient(continuation))
                removeUpdates.add(requestLocationFromLocationManager(continuation))
            }
        } finally {
            removeUpdates.forEach { it() }
        }
    }
}
