package net.belteria.cibo.http.models

import kotlinx.serialization.Serializable
import net.belteria.cibo.Ticket

/** The tickets of an order window, and the sequence number of its latest trip. */
@Serializable
data class MyTickets(val sequenceNumber: Long, val tickets: List<Ticket>)
