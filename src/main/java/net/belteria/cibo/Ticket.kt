package net.belteria.cibo

import kotlinx.serialization.Serializable

/**
 * A ticket the backend issued at check-in, priced once checked out. It counts in the order window (a day,
 * capped in price) it was issued in, as the window's sequenceNumber-th trip; a trip that is still open after
 * maxDuration minutes is checked out by force.
 */
@Serializable
data class Ticket(
    val ticketId: Long,
    val ticketOrderId: Long,
    val orderWindowId: Long,
    val sequenceNumber: Long,
    val origin: Stop,
    val destination: Stop? = null,
    val checkInTime: String,
    val checkOutTime: String? = null,
    val price: Double? = null,
    val maxDuration: Int,
)
