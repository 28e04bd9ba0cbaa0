/*
 * Defines the one event type that every provider emits: an action plus optional parts, each filled
 * only by providers that have such data. Every part is kotlinx-serializable. The timestamp
 * defaults to the moment the event is built.
 */
package net.belteria.tracking

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d

/**
 * What a provider reports: the action and the information that goes with it.
 */
@Serializable
data class Event(
    val action: Action = Action.LocationUnknown,
    val location: Location? = null,
    val stopInfo: List<StopInfo>? = null,
    val routeInfo: Boolean? = null,
    val beaconInfo: List<BeaconInfo>? = null,
    val vehicleInfo: List<VehicleInfo>? = null,
    val altitudeInfo: AltitudeInfo? = null,
    val datetime: Datetime = Datetime(),
) {
    enum class Action {
        LocationUpdate, LocationUnknown, StopFound, StopUpdate, StopLost, RouteUpdate, VehicleUpdate, AltitudeUpdate
    }

    /** A fix; source is "gps" (the system's location) or "beacon". */
    @Serializable
    data class Location(val source: String, val wgs84: Coordinate?, val accuracy: Double?)

    /**
     * Only omc, nets and coord lack defaults, so they must always be given.
     */
    @Serializable
    data class StopInfo(
        val id: String? = null,
        val parentId: String? = null,
        val name: String? = null,
        val parentName: String? = null,
        val distanceInMeter: Double? = null,
        val level: Int = 0,
        val omc: Int,
        val nets: List<Net>?,
        val coord: Coordinate?,
        val isTransferStation: Boolean = false,
        val origin: String? = null,
        val globalId: String? = null,
    ) {
        @Serializable
        data class Net(val name: String, val zones: List<String>)
    }

    @Serializable
    data class BeaconInfo(
        val sender: String,
        val uuid: String,
        val major: Int,
        val minor: Int,
        val globalId: String,
        val level: Int,
        val elevation: Int,
        val coord: Coordinate2d,
    ) {
        /**
         * An empty companion that gives extension functions a receiver on BeaconInfo.
         */
        companion object
    }

    /** A vehicle's beacon; rssi in dBm, stronger is nearer. */
    @Serializable
    data class VehicleInfo(val major: Int, val minor: Int, val rssi: Int)

    /** Air pressure in hPa and the altitude in metres it gives against the standard atmosphere. */
    @Serializable
    data class AltitudeInfo(val pressure: Float, val altitude: Float)

    /**
     * The default is read when the object is built, including when decoding finds no millis.
     */
    @Serializable
    data class Datetime(val millis: Long = System.currentTimeMillis()) {
        /**
         * Whole seconds by integer division: a stamp 2500 ms old gives 2, and a future stamp gives
         * a negative value.
         */
        fun secondsSinceNow() = (System.currentTimeMillis() - millis) / 1000
    }
}
