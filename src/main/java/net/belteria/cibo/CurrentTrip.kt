package net.belteria.cibo

import kotlinx.serialization.Serializable

/**
 * The trip the user is checked in on; checkInTime in milliseconds since the epoch.
 */
@Serializable
data class CurrentTrip(
    val tripId: String,
    val checkInData: CheckInData,
    val ticket: Ticket,
    val checkInTime: Long,
)
