/*
 * Runs a BeaconScanner that listens only for UUID and turns each change in the list into a
 * VehicleUpdate. The update carries the strongest maxVehicles beacons, each as major, minor and
 * rssi. When the last vehicle falls silent, the empty list is still sent. stop sends nothing, and
 * a maxVehicles of 0 always gives an empty list.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.ListenerProvider
import net.belteria.tracking.util.BeaconScanner

/**
 * The vehicles in range by their ivanto beacons (major and minor name the vehicle): a VehicleUpdate with
 * the [maxVehicles] strongest, each time the vehicles heard change.
 */
class Provider(
    listeners: List<net.belteria.tracking.Provider.Listener> = emptyList(),
    context: Context,
    private val maxVehicles: Int = 1,
) : ListenerProvider(listeners) {

    private val scanner = BeaconScanner(context, setOf(UUID)) { beacons ->
        sendEvent(
            Event(
                action = Event.Action.VehicleUpdate,
                vehicleInfo = beacons.take(maxVehicles).map { Event.VehicleInfo(it.major, it.minor, it.rssi) }
            )
        )
    }

    override fun start() = scanner.start()

    override fun stop() = scanner.stop()

    companion object {
        /** The uuid of ivanto's beacons (its bytes spell "de.ivanto.beacon"). */
        const val UUID = "64652E69-7661-6E74-6F2E-626561636F6E"
    }
}
