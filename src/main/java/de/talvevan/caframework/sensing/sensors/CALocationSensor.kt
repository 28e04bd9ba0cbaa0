/*
 * Streams location fixes and availability changes from the service's application context into two
 * optional callbacks. Each stream is collected in its own job, and both jobs start together when
 * the subscription is confirmed. They are cancelled and cleared together when the service stops,
 * so the next confirmation starts fresh collection instead of being treated as already running.
 */
package de.talvevan.caframework.sensing.sensors

import android.location.Location
import de.talvevan.caframework.foregroundService.ForegroundService
import de.talvevan.caframework.foregroundService.ForegroundServiceSubscriber
import de.talvevan.caframework.sensing.availability.CALocationAvailabilityMonitor
import de.talvevan.caframework.sensing.locationManager.CAControlledLocationManager
import de.talvevan.caframework.sensing.locationManager.LocationManagerSubscriber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * With the default scope, both flows are collected on the main dispatcher.
 */
class CALocationSensor(private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)) : ForegroundServiceSubscriber(), LocationManagerSubscriber {
    private var locationsJob: Job? = null
    private var locationAvailabilityMonitorJob: Job? = null

    /**
     * While null, received locations are logged and dropped.
     */
    internal var locationSensorCallback: ((Location) -> Unit)? = null
    internal var locationAvailabilityCallback: ((Boolean) -> Unit)? = null

    private fun startLocationCollection(service: ForegroundService) {
        // A new manager is built on every start, so it doesn't outlive a stopped job.
        val mgr = CAControlledLocationManager(service.applicationContext)

        val locationsFlow = mgr.getLocationsFlow()

        locationsJob = coroutineScope.launch {
            locationsFlow
                .collect(LocationFlowCollector(this@CALocationSensor))
        }
    }

    private fun startMonitoringLocationAvailability(service: ForegroundService) {
        val monitor = CALocationAvailabilityMonitor(service.applicationContext)

        locationAvailabilityMonitorJob = coroutineScope.launch {
            monitor.getLocationAvailability().collect(
                LocationAvailabilityCollector(this@CALocationSensor))
        }
    }

    override fun onLocationAvailabilityChanged(isAvailable: Boolean) {
        locationAvailabilityCallback?.invoke(isAvailable)
    }

    override fun onLocationReceived(location: Location) {
        Timber.d("Received location update: $location")

        locationSensorCallback?.invoke(location)
    }

    override fun onServiceStopped(service: ForegroundService) {
        Timber.d("Stopping event location sensor.")
        locationsJob?.cancel()
        // Clearing the reference is what lets subscriptionConfirmed start collection again.
        locationsJob = null

        locationAvailabilityMonitorJob?.cancel()
        locationAvailabilityMonitorJob = null
    }

    override fun subscriptionConfirmed(service: ForegroundService) {
        Timber.v("Subscription confirmed. Collection job: $locationsJob")

        // Only the locations job is checked, which relies on both jobs being set and cleared
        // together.
        if (locationsJob == null) {
            Timber.v("Creating new location sensor and starting location collection.")
            startLocationCollection(service)
            Timber.v("Starting location availability monitoring.")
            startMonitoringLocationAvailability(service)
        } else {
            Timber.v("Location sensor already running and monitoring.")
        }
    }
}
