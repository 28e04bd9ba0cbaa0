package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.cibo.http.models.CheckOut

/**
 * Represents the data of a check out operation.
 */
@Serializable
data class CheckOutData(
    /** Parameter describing if the check out was automatically forced from the system or not. */
    val isForcedCheckOut: Boolean,
    /** The id of this trip. */
    val tripId: String,
    /** The id of this ticket. */
    val ticketOrderId: Long,
    /** The origin of this trip. */
    val origin: Stop,
    /** The final destination of this trip. */
    val destination: Stop?,
    /** The check in time of this trip. */
    val checkInTime: String,
    /** The check out time of this trip. */
    val checkOutTime: String?,
    /** The price of this trip. */
    val price: Double,
    /** The price cap of this trip. */
    val priceCap: Double,
    /** The refunded money of this trip. */
    val refund: Double
) {
    /** Returns a json-representation of this object. */
    fun toJson() = json.encodeToString(this)

    companion object {
        /** Returns a CheckOutData object from its json-representation. */
        fun fromJson(str: String) = runCatching { json.decodeFromString<CheckOutData>(str) }.getOrNull()

        // The tripId comes from the caller, not from the response.
        internal fun fromCheckOutResponse(response: CheckOut.Response, tripId: String, checkOutType: CheckOut.Payload.CheckOutType) = with(response) {
            // Legs must be non-empty, or first() throws; a single leg serves as both first and
            // last.
            val firstLeg = trip.legs.first()
            val lastLeg = trip.legs.last()
            val origin = Stop(firstLeg.origin, firstLeg.originId)
            // Destination is null unless the last leg has both a name and an id.
            val destination = lastLeg.destination?.let { destin ->
                lastLeg.destinationId?.let { destId ->
                    Stop(destin, destId)
                }
            }

            // Check-in time is the first leg's departure and check-out time is the last leg's
            // arrival.
            CheckOutData(
                checkOutType.isForcedCheckOut(),
                tripId,
                ticketOrderId,
                origin,
                destination,
                firstLeg.departure,
                lastLeg.arrival,
                trip.price,
                trip.priceCap,
                trip.refund
            )
        }
    }
}
