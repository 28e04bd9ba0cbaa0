/*
 * Wire models of the check-out call: the Payload ends a trip, named by its tripId, at a stop, and
 * the Response carries the priced trip with its legs.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate

object CheckOut {

    /** The check-out request: the trip, the stop it ends at (with its position when known) and how it ended. */
    @Serializable
    data class Payload(
        val tripId: String,
        val stop: String,
        val stopId: String,
        val coord: List<Coordinate>,
        val checkOutType: CheckOutType,
    ) {
        /**
         * Serialized by constant name, so renaming a constant changes what is sent.
         */
        enum class CheckOutType {
            Manual, Forced;

            fun isForcedCheckOut() = this == Forced
        }
    }

    /** The priced trip of the ticket order. */
    @Serializable
    data class Response(val ticketOrderId: Long, val trip: Trip) {
        @Serializable
        data class Trip(val legs: List<Leg>, val price: Double, val priceCap: Double, val refund: Double)

        /**
         * destination and arrival are nullable, so a leg can lack its end.
         */
        @Serializable
        data class Leg(
            val origin: String,
            val originId: String,
            val destination: String?,
            val destinationId: String?,
            val departure: String,
            val arrival: String?,
        )
    }
}
