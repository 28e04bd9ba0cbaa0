/*
 * Wire models of the check-in call: the Payload is sent, and the Response returns the trip id with
 * the issued Ticket. Both are kotlinx-serializable, so their property names are the JSON field
 * names.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.Serializable
import net.belteria.cibo.Ticket
import net.belteria.common.geo.Coordinate

object CheckIn {

    /**
     * The check-in request: the party, the stop (name and global id, with its position when known) and the
     * options of the check-in.
     */
    @Serializable
    data class Payload(
        val numAdults: Int,
        val numChildren: Int,
        val numAnimals: Int,
        val numBikes: Int,
        val stop: String,
        val stopId: String,
        val coord: List<Coordinate>,
        val firstClass: Boolean,
        val discountCard: String?,
        val existingTicket: ExistingTicket?,
        val commonOptions: List<CommonOption>?,
    ) {
        /**
         * Details of a ticket the user already holds, all as strings; the payload may leave
         * existingTicket null.
         */
        @Serializable
        data class ExistingTicket(val ticket: String, val ticketID: String, val areaNumber: String)
    }

    /** The opened trip and the ticket issued for it. */
    @Serializable
    data class Response(val tripId: String, val ticket: Ticket)
}
