/*
 * Declares the ticketing controller's surface: properties that read the current login and trip,
 * commands whose outcomes go to every registered Delegate, and queries that hand their callback
 * either a result or an Error.
 */
package net.belteria.cibo

/**
 * Checks a user in and out with the ticketing backend and follows the trip in between. Results of check-in,
 * check-out and login reach every added [Delegate]; the other calls answer through their callback.
 */
interface Controller {
    /** The access token, null when none is set or it has expired. */
    val accessToken: String?
    val isCheckedIn: Boolean
    /**
     * Null whenever isCheckedIn is false; both read the same current trip.
     */
    val currentCheckInData: CheckInData?
    val currentTicket: Ticket?

    fun addDelegate(delegate: Delegate)
    fun removeDelegate(delegate: Delegate)

    /** Sets the token for the backend, valid for expiresIn seconds, and logs in with it. */
    fun setAccessToken(accessToken: String, expiresIn: Long)
    /**
     * Forgets the token locally and tells delegates of the logout; no backend call is made, and
     * later requests fail with NotLoggedIn.
     */
    fun deleteAccessToken()

    /** The stops near the user's next location fix. */
    fun getNearbyStops(callback: (List<Stop>?, Error?) -> Unit)
    /**
     * Fails through onCheckInFailed with AlreadyCheckedIn while a check-in is pending or a trip
     * exists; success reaches onDidCheckIn.
     */
    fun checkIn(checkInData: CheckInData)
    /**
     * Fails with NotCheckedIn without a trip and with CheckOutRunning while another check-out is
     * under way.
     */
    fun checkOut(stop: Stop)

    /** Takes up the trip kept from an earlier run; answers whether there is one. */
    fun resumeCurrentTrip(callback: (Boolean) -> Unit)

    /** Drops the current trip without a check-out; a null error means done. */
    fun cancelCheckIn(callback: (Error?) -> Unit)
    fun getOrderWindows(callback: (List<TicketPriceOrderWindow>?, Error?) -> Unit)
    /**
     * Tickets of one order window, with the sequence number the backend sends along.
     */
    fun getMyTickets(orderWindowId: Long, callback: (List<Ticket>?, Long?, Error?) -> Unit)

    /** Tickets checked in from (inclusive) to (exclusive), ISO instants or dates; maxNumber of them from index on. */
    fun getMyTickets(from: String, to: String, index: Int, maxNumber: Int, callback: (List<Ticket>?, Error?) -> Unit)
    fun getTicketDetails(ticketId: Long, callback: (Ticket?, Error?) -> Unit)

    /** The pricing of a checked-out ticket order. */
    fun getCiBoTicketDetails(ticketOrderId: Long, callback: (TicketPricing?, Error?) -> Unit)

    /** The pricings of the trips checked in from (inclusive) to (exclusive), after the order windows' caps. */
    fun getBestPrice(from: String, to: String, callback: (List<TicketPricing>?, Error?) -> Unit)

    interface Delegate {
        fun onCheckInFailed(error: Error)
        fun onCheckOutFailed(error: Error)
        fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket)
        fun onDidCheckOut(checkOutData: CheckOutData, checkInData: CheckInData)
        fun onDidLogin()
        fun onDidLogout()
        fun onDisplayNotification(notification: Notification)
        fun onLoginFailed(error: Error)
    }
}
