/*
 * Merges location fixes from the fused client and the platform GPS and network providers into one
 * callback flow, and also serves one-shot current-location requests. getLocationsFlow registers
 * one shared LocationUpdateHandler with every source. It then starts a watchdog coroutine on the
 * given scope. When the handler's last timestamp is more than 30 seconds old, the watchdog calls
 * getCurrentLocation and pushes the result into the same flow. Closing the flow unregisters the
 * handler and stops the watchdog. The watchdog flag, the watchdog job and the cancellation token
 * source are instance fields shared by every flow collected from one instance.
 */
package de.talvevan.caframework.sensing.locationManager

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import timber.log.Timber

/**
 * Controls location requests via [FusedLocationProviderClient] and [LocationManager].
 */
class CAControlledLocationManager(
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) {
    /**
     * Checked by the watchdog loop on each tick, and cleared by stopFlowIntegrityCheck.
     */
    private var flowIntegrityCheckActive = false
    private var flowIntegrityCheckJob: Job? = null
    /**
     * Replaced on every fused single request, so the watchdog's cancel() reaches only the most
     * recent one.
     */
    private var currentLocationCancellationTokenSource = CancellationTokenSource()
    /**
     * A 5000 ms interval used for both the continuous fused request and the platform provider
     * subscriptions.
     */
    private val samplingRate = TimeUnit.SECONDS.toMillis(5)

    /**
     * One receiver serves both the fused callbacks and the platform listener callbacks. The
     * timestamp starts at construction time, so the watchdog cannot report a stall until 30
     * seconds after the flow starts.
     */
    private class LocationUpdateHandler(
        private val producerScope: ProducerScope<Location>,
        var lastLocationUpdateTimestamp: Long = System.currentTimeMillis()
    ) : LocationCallback(), LocationListener {

        // Platform listener path. trySend does not suspend; it drops the fix if the channel cannot
        // take it.
        override fun onLocationChanged(location: Location) {
            Timber.v("Fused location client received update: $location")
            // This stores the fix's own time, not the time it arrived, so a newly delivered but
            // old fix still looks stale to the watchdog.
            lastLocationUpdateTimestamp = location.time
            producerScope.trySend(location)
        }

        override fun onLocationResult(locationResult: LocationResult) {
            // Fused path. Only the newest location of a batch is emitted, and the result must hold
            // at least one location.
            val location = locationResult.locations.last()

            Timber.v("Location manager received update: $location")
            lastLocationUpdateTimestamp = location.time
            producerScope.trySend(location)
        }
    }

    /**
     * Example: with a last timestamp of 100000 and a current time of 131000, 100000 < 101000, so
     * the update is stalling. At 130000 the check is 100000 < 100000, which is false.
     */
    private fun isLocationUpdateStalling(lastLocationUpdateTimestamp: Long, currentTime: Long = System.currentTimeMillis()) =
        lastLocationUpdateTimestamp < currentTime - TimeUnit.SECONDS.toMillis(30)

    /**
     * Start the [flowIntegrityCheckJob] in order to ensure the flow is still active.
     */
    private fun startFlowIntegrityCheck(producerScope: ProducerScope<Location>, locationUpdateHandler: LocationUpdateHandler) {
        // Set before launching so that the loop's first condition check passes.
        flowIntegrityCheckActive = true

        flowIntegrityCheckJob = scope.launch {
            while (flowIntegrityCheckActive) {
                Timber.v("Flow integrity check ticked.")

                // The first tick runs at once, but the handler's construction-time timestamp keeps
                // it from triggering then.
                if (isLocationUpdateStalling(locationUpdateHandler.lastLocationUpdateTimestamp)) {
                    Timber.w("Location flow integrity check failed. No location update received in the last 30 seconds. Attempting manual location update.")

                    // Cancels any fused single request still pending from an earlier tick;
                    // getCurrentLocation then creates a fresh token source.
                    currentLocationCancellationTokenSource.cancel()
                    // Suspends until one of the three sources answers. If the fused request ends
                    // without a fix, it answers null and the else branch runs.
                    val location = getCurrentLocation()

                    if (location != null) {
                        Timber.d("Manual location update successful: $location")

                        // A manual fix does not update the handler's timestamp, so if the
                        // listeners stay silent, the next tick requests a manual fix again.
                        producerScope.trySend(location)
                    } else {
                        Timber.e("Manual location update failed. Missing location.")
                    }
                }

                // Check for any stalling flow every 30 seconds
                delay(TimeUnit.SECONDS.toMillis(30))
            }
        }
    }

    /**
     * Cancelling the job also interrupts a pending delay or a suspended getCurrentLocation call.
     */
    private fun stopFlowIntegrityCheck() {
        flowIntegrityCheckActive = false
        flowIntegrityCheckJob?.cancel()
        flowIntegrityCheckJob = null
    }

    /**
     * Subscribe to [FusedLocationProviderClient] updates using the [locationUpdateHandler].
     */
    private fun subscribeToFusedLocationManagerUpdates(fusedLocationManager: FusedLocationProviderClient, locationUpdateHandler: LocationUpdateHandler) {
        // High accuracy every 5 s with a 0.1 m minimum distance. The 1 ms age and delay limits ask
        // for fresh fixes delivered without batching.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, samplingRate).apply {
            setMinUpdateDistanceMeters(0.1f)
            setWaitForAccurateLocation(false)
            setMaxUpdateAgeMillis(1)
            setMaxUpdateDelayMillis(1)
        }.build()

        // Callbacks arrive on the main looper.
        fusedLocationManager.requestLocationUpdates(
            locationRequest,
            locationUpdateHandler,
            Looper.getMainLooper()
        )
    }

    /**
     * Subscribe to [LocationManager] updates for all available providers using the [locationUpdateHandler].
     */
    private fun subscribeToLocationManagerUpdates(locationManager: LocationManager, locationUpdateHandler: LocationUpdateHandler) {
        subscribeToProvider(LocationManager.GPS_PROVIDER, samplingRate, locationManager, locationUpdateHandler)
        subscribeToProvider(LocationManager.NETWORK_PROVIDER, samplingRate, locationManager, locationUpdateHandler)
    }

    private fun subscribeToProvider(provider: String, interval: Long, locationManager: LocationManager, locationUpdateHandler: LocationUpdateHandler) {
        // A provider the device lacks is skipped with a log entry instead of being requested.
        if (locationManager.allProviders.contains(provider)) {
            Timber.d("Requesting $provider location updates.")

            // The handler is registered as the platform listener with a 0.1 m minimum distance.
            locationManager.requestLocationUpdates(provider, interval, 0.1f, locationUpdateHandler)
        } else {
            Timber.e("Can't subscribe to location manager updates. Provider $provider not available.")
        }
    }

    /**
     * Request a single current location from any provider.
     * Resumes with the first location delivered by any of the requested providers.
     */
    suspend fun getCurrentLocation(): Location? = suspendCancellableCoroutine { continuation ->
        requestSingleLocationFromFusedProvider { location ->
            if (continuation.isActive) continuation.resume(location)
        }
        // The three requests race. The first callback resumes the coroutine, and later callbacks
        // find the continuation inactive and are ignored. The platform requests never deliver
        // null; they only unregister after 15 s. Cancelling the coroutine does not cancel any of
        // the requests.
        requestSingleLocationFromProvider(LocationManager.GPS_PROVIDER, TimeUnit.SECONDS.toMillis(15)) { location ->
            if (continuation.isActive) continuation.resume(location)
        }
        requestSingleLocationFromProvider(LocationManager.NETWORK_PROVIDER, TimeUnit.SECONDS.toMillis(15)) { location ->
            if (continuation.isActive) continuation.resume(location)
        }
    }

    /**
     * Get a [Flow] of [Location] updates from all available providers.
     *
     * There are multiple sources for location updates:
     * 1. [FusedLocationProviderClient]
     * 2. [LocationManager] using the [LocationManager.GPS_PROVIDER] provider
     * 3. [LocationManager] using the [LocationManager.NETWORK_PROVIDER] provider
     *
     * This method subscribes to all providers and emits the [Location] updates to the flow.
     * It also starts a [flowIntegrityCheckJob] to ensure the flow is still active.
     * In case there are no further location updates for 30 seconds, we request a manual location update and emit it to the flow.
     */
    fun getLocationsFlow(): Flow<Location?> = callbackFlow {
        // The safe cast yields null instead of throwing when the service is missing.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        if (locationManager == null) {
            Timber.e("Could not get location. Missing location manager.")

            // Collectors then see a single null followed by completion.
            trySend(null)
            close()
            return@callbackFlow
        }

        // The handler sends into this flow's producer scope.
        val locationUpdateHandler = LocationUpdateHandler(this)
        val fusedLocationManager = LocationServices.getFusedLocationProviderClient(context)

        subscribeToFusedLocationManagerUpdates(fusedLocationManager, locationUpdateHandler)
        subscribeToLocationManagerUpdates(locationManager, locationUpdateHandler)

        // Started after the registrations, sharing the same handler so that it reads its
        // timestamp.
        startFlowIntegrityCheck(this, locationUpdateHandler)

        // Called when the flow is closed or cancelled.
        // It removes all location updates and stops the flow integrity check.
        awaitClose {
            // Removal uses the same handler object that was registered with both clients.
            fusedLocationManager.removeLocationUpdates(locationUpdateHandler)
            locationManager.removeUpdates(locationUpdateHandler)

            stopFlowIntegrityCheck()
        }
    }

    /**
     * Replaces the instance-wide token source, which the watchdog uses to cancel this request.
     */
    fun requestSingleLocationFromFusedProvider(callback: (Location?) -> Unit) {
        currentLocationCancellationTokenSource = CancellationTokenSource()
        val cancellationToken: CancellationToken = currentLocationCancellationTokenSource.token

        // Accepts a cached fix up to 1 s old and waits at most 15 s for a new one.
        val currentLocationRequest = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setMaxUpdateAgeMillis(TimeUnit.SECONDS.toMillis(1))
            .setDurationMillis(TimeUnit.SECONDS.toMillis(15))
            .build()

        val fusedLocationManager = LocationServices.getFusedLocationProviderClient(context)

        fusedLocationManager.getCurrentLocation(currentLocationRequest, cancellationToken)
            .addOnCompleteListener {
                // A successful task can still carry a null result when no fix was obtained.
                val location = if (it.isSuccessful) {
                    Timber.d("Current location: ${it.result}")

                    it.result
                } else {
                    Timber.e("Failed to get current location: ${it.exception}")

                    null
                }

                callback(location)
            }
            .addOnFailureListener {
                // On failure both this listener and the complete listener run, so the callback
                // receives null twice. getCurrentLocation ignores the second call through its
                // isActive check.
                Timber.e("Failed to get current location: $it")
                callback(null)
            }
    }

    /**
     * Request a single location update from the given provider.
     */
    fun requestSingleLocationFromProvider(provider: String, timeout: Long, callback: (Location) -> Unit) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        // When the service or provider is missing, nothing is requested and the callback is never
        // called.
        if (locationManager != null && locationManager.allProviders?.contains(provider) == true) {
            Timber.d("Requesting single $provider location update.")

            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    Timber.d("Received single $provider location update: $location")

                    callback(location)

                    // Unregisters after the first fix.
                    locationManager.removeUpdates(this)
                }
            }
            // The timeout also serves as the minimum interval between updates.
            locationManager.requestLocationUpdates(provider, timeout, 0.1f, listener)
            // Unregisters at the timeout too, when the provider gave no fix or the caller stopped waiting.
            Handler(Looper.getMainLooper()).postDelayed({ locationManager.removeUpdates(listener) }, timeout)
        }
    }
}
