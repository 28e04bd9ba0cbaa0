/*
 * Coordinates the tracking providers for its listeners. Providers start and stop in the fixed
 * order of the providers map, and start filters them by the enabled set. The controller registers
 * with every provider in init and passes each event they send straight on to its listeners. Stop
 * lookups go to the stop info provider directly, with a WGS84 position converted to Mercator
 * first.
 */
package net.belteria.tracking

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context

/**
 * The controller over the library's providers: it starts and stops them and hands every event they
 * send to its listeners.
 */
class ControllerImpl(
    locationProvider: FusedLocationProvider,
    private val stopInfoProvider: net.belteria.tracking.stopInfo.Provider,
    linkInfoProvider: net.belteria.tracking.linkInfo.Provider,
    vehicleInfoProvider: net.belteria.tracking.vehicleInfo.ivanto.Provider,
    altitudeInfoProvider: net.belteria.tracking.barometer.Provider,
    override val context: Context,
) : Controller, Provider.Listener {

    // The stop info provider listens to the location provider, so it starts first.
    private val providers = linkedMapOf(
        Controller.Provider.StopInfo to stopInfoProvider,
        Controller.Provider.Location to locationProvider,
        Controller.Provider.RouteInfo to linkInfoProvider,
        Controller.Provider.VehicleInfo to vehicleInfoProvider,
        Controller.Provider.AltitudeInfo to altitudeInfoProvider,
    )
    /**
     * All providers start out enabled; setProviderStatus changes this set.
     */
    private val enabled = providers.keys.toMutableSet()
    private val listeners = mutableListOf<Controller.Listener>()

    override var isRunning = false
        private set

    init {
        providers.values.forEach { it.addListener(this) }
    }

    /** Starts, resuming from [event] when one is given. */
    override fun start(event: Event?) = resumeTracking(listOfNotNull(event))

    override fun resumeTracking(previousEvents: List<Event>) {
        // Every provider, enabled or not, gets the earlier events before the enabled ones start.
        providers.values.forEach { it.resumeProvider(previousEvents) }
        start()
    }

    override fun start() {
        providers.filterKeys { it in enabled }.values.forEach { it.start() }
        isRunning = true
    }

    /** Stops the sources but keeps the stop that is found, for the next start. */
    override fun pause() {
        // The stop info provider keeps running here; stop, by contrast, stops every provider,
        // started or not.
        providers.filterKeys { it != Controller.Provider.StopInfo }.values.forEach { it.stop() }
        isRunning = false
    }

    /** Stops, then reports [event] to the listeners when one is given. */
    override fun stop(event: Event?) {
        stop()
        // The event reaches the listeners directly, after all providers have stopped, without
        // passing through a provider.
        event?.let { notify(it) }
    }

    override fun stop() {
        providers.values.forEach { it.stop() }
        isRunning = false
    }

    override fun addListener(listener: Controller.Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    override fun removeListener(listener: Controller.Listener) {
        listeners.remove(listener)
    }

    override fun getNearbyStops(wgs84: Coordinate, num: Int, maxDistance: Double) =
        getNearbyStops(wgs84.toMRCV(), num, maxDistance)

    /**
     * Hands num and maxDistance to the stop info provider and converts each result into an
     * Event.StopInfo for the same point.
     */
    override fun getNearbyStops(mrcv: Coordinate2d, num: Int, maxDistance: Double) =
        stopInfoProvider.getNearbyStops(mrcv, num, maxDistance).map { stopInfoProvider.toEventStopInfo(it, mrcv) }

    /**
     * Null when the provider finds no area with that id.
     */
    override fun getAreaById(id: String, coord: Coordinate2d) =
        stopInfoProvider.getAreaById(id, coord)?.let { stopInfoProvider.toEventStopInfo(it, coord) }

    /** Switches a provider on or off; a running controller starts or stops it at once. */
    override fun setProviderStatus(type: Controller.Provider, enabled: Boolean) {
        if (enabled) this.enabled.add(type) else this.enabled.remove(type)
        // When the controller is not running, the change takes effect only at the next start.
        if (isRunning) providers[type]?.let { if (enabled) it.start() else it.stop() }
    }

    override fun onProviderUpdate(provider: Provider, event: Event) = notify(event)

    /**
     * Iterates a copy, so a listener may add or remove listeners during its callback.
     */
    private fun notify(event: Event) = listeners.toList().forEach { it.onUpdate(event) }
}
