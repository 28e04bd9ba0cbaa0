/*
 * Merges two providers into one: it listens to both from construction, starts and stops them
 * together and forwards each of their events unchanged.
 */
package net.belteria.tracking

/**
 * One location source from two: the system's fixes and the stop beacons in range. Both kinds of event
 * go to the listeners as they come (location source "gps" or "beacon").
 */
class FusedLocationProvider(
    private val systemLocationProvider: SystemLocationProvider,
    private val beaconInfoProvider: net.belteria.tracking.beaconInfo.Provider,
    listeners: List<Provider.Listener> = emptyList(),
) : ListenerProvider(listeners), Provider.Listener {

    init {
        systemLocationProvider.addListener(this)
        beaconInfoProvider.addListener(this)
    }

    override fun start() {
        systemLocationProvider.start()
        beaconInfoProvider.start()
    }

    override fun stop() {
        systemLocationProvider.stop()
        beaconInfoProvider.stop()
    }

    /**
     * resumeProvider stays the inherited no-op, so it reaches neither source.
     */
    override fun onProviderUpdate(provider: Provider, event: Event) = sendEvent(event)
}
