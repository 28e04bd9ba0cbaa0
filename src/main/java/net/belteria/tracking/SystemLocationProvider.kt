/*
 * Adapts the util location provider to the Provider contract: it wraps one with itself as the only
 * listener, delegates start and stop, and turns the callbacks into events.
 */
package net.belteria.tracking

import net.belteria.common.util.Context
import net.belteria.common.util.SystemLocation

/**
 * The system's location fixes as events: LocationUpdate with source "gps", LocationUnknown when every
 * location source is off.
 */
class SystemLocationProvider(context: Context, listeners: List<Provider.Listener> = emptyList()) :
    ListenerProvider(listeners), net.belteria.common.util.SystemLocationProvider.Listener {

    private val systemLocationProvider = net.belteria.common.util.SystemLocationProvider(listOf(this), context)

    override fun start() = systemLocationProvider.start()

    override fun stop() = systemLocationProvider.stop()

    override fun onUpdate(location: SystemLocation) {
        // A negative accuracy means unknown and becomes null: -1.0 gives null, while 0.0 and 12.5
        // pass through.
        sendEvent(
            Event(
                action = Event.Action.LocationUpdate,
                location = Event.Location("gps", location.wgs84, location.accuracy.takeIf { it >= 0 })
            )
        )
    }

    override fun onLocationUnknown() {
        sendEvent(Event(action = Event.Action.LocationUnknown))
    }
}
