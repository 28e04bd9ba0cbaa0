/*
 * Passes the vehicle provider's updates on to a delegate. The constructor registers this object as
 * the provider's listener. start and stop only forward to the provider, and each event that
 * carries a vehicle list reaches the delegate unchanged.
 */
package net.belteria.tracking

/**
 * Tells its delegate the vehicles in range while it runs.
 */
class VehicleScanner(
    private val provider: net.belteria.tracking.vehicleInfo.ivanto.Provider,
    private val delegate: Delegate,
) : Provider.Listener {

    interface Delegate {
        /** The vehicles heard, strongest first; empty when none is in range any more. */
        fun onVehiclesUpdate(vehicles: List<Event.VehicleInfo>)
    }

    init {
        provider.addListener(this)
    }

    fun start() = provider.start()

    fun stop() = provider.stop()

    override fun onProviderUpdate(provider: Provider, event: Event) {
        event.vehicleInfo?.let { delegate.onVehiclesUpdate(it) }
    }
}
