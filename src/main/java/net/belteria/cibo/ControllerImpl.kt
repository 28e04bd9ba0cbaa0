/*
 * Runs every backend request through call, which sends nothing without an unexpired token, builds
 * url/organization/client/path with a bearer header, and posts the parsed result or an Error to
 * the main thread. A check-in stores the trip in Cache and the preferences, starts tracking from
 * the check-in stop, and arms a reminder and a forced check-out on the main handler. Check-out,
 * cancellation or the forced timer undo all of that through endTrip. Tracking events feed waiting
 * nearby-stop callbacks and the latest stop. setAccessToken has to come before any request.
 */
package net.belteria.cibo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import net.belteria.cibo.http.models.CheckIn
import net.belteria.cibo.http.models.CheckOut
import net.belteria.cibo.http.models.MyTickets
import net.belteria.cibo.http.models.PriceOrderWindow
import net.belteria.cibo.http.models.Pricing
import net.belteria.cibo.http.models.ServiceHostInfo
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.service.TripService
import net.belteria.common.geo.Coordinate
import net.belteria.tracking.Event
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * The controller over the backend at url/organization/client (JSON over HTTP, with the access token as bearer)
 * and a tracking controller, which gives the location for nearby stops and follows the trip from the check-in
 * stop on. The current trip is kept in [Cache] and in the app's preferences, for resumeCurrentTrip after a
 * restart. Answers and delegate calls come on the main thread.
 */
internal class ControllerImpl(
    private val organization: String,
    private val client: String,
    private val url: String,
    private val context: Context,
    private val tracking: net.belteria.tracking.Controller,
) : Controller, net.belteria.tracking.Controller.Listener {

    private val delegates = mutableListOf<Controller.Delegate>()
    private val http = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Nearby-stop callbacks waiting for the next location event; answerStops empties it.
     */
    private val stopsCallbacks = mutableListOf<(List<Stop>?, Error?) -> Unit>()
    private var token: String? = null
    /**
     * Expiry in wall-clock milliseconds since the epoch; 0 until a token is set.
     */
    private var tokenExpiry = 0L
    private var location: Coordinate? = null
    /**
     * Latest stop tracking reported during the trip; the forced check-out and notification texts
     * prefer it over the check-in stop.
     */
    private var lastStop: Stop? = null

    init {
        tracking.addListener(this)
    }

    /**
     * Null once the expiry has passed, although token still holds the string; call then fails at
     * once with NotLoggedIn and sends nothing.
     */
    override val accessToken: String?
        get() = token?.takeIf { System.currentTimeMillis() < tokenExpiry }
    override val isCheckedIn: Boolean
        get() = Cache.currentTrip != null
    override val currentCheckInData: CheckInData?
        get() = Cache.currentTrip?.checkInData
    override val currentTicket: Ticket?
        get() = Cache.currentTrip?.ticket

    override fun addDelegate(delegate: Controller.Delegate) {
        delegates.add(delegate)
    }

    override fun removeDelegate(delegate: Controller.Delegate) {
        delegates.remove(delegate)
    }

    override fun setAccessToken(accessToken: String, expiresIn: Long) {
        token = accessToken
        // expiresIn counts seconds: 3600 at wall time t gives an expiry of t + 3,600,000 ms.
        tokenExpiry = System.currentTimeMillis() + expiresIn * 1000
        // The serviceHostInfo request is the login check: its body only has to parse, and a 401,
        // mapped to NotLoggedIn, clears the token.
        call("GET", "serviceHostInfo", null, null, ServiceHostInfo.Response.serializer()) { _, error ->
            if (error == null) return@call delegates.forEach { it.onDidLogin() }
            // a token the backend refuses is dropped
            if (error.errorCode == ErrorCode.NotLoggedIn) token = null
            delegates.forEach { it.onLoginFailed(error) }
        }
    }

    override fun deleteAccessToken() {
        token = null
        delegates.forEach { it.onDidLogout() }
    }

    override fun getNearbyStops(callback: (List<Stop>?, Error?) -> Unit) {
        val here = location
        // With tracking running and a known fix, the callback is answered at once on the caller's
        // thread. Otherwise it waits for the next location event, and tracking is started only if
        // idle, so waiting callers share one start.
        if (tracking.isRunning && here != null) return callback(nearbyStops(here), null)
        // answered with the next location fix
        stopsCallbacks.add(callback)
        if (!tracking.isRunning) tracking.start()
    }

    override fun checkIn(checkInData: CheckInData) {
        if (Cache.isCheckInRunning || isCheckedIn) {
            return delegates.forEach { it.onCheckInFailed(Error(ErrorCode.AlreadyCheckedIn, ErrorLocation.CheckIn)) }
        }
        // Set before the request, so a second checkIn while this one is pending fails with
        // AlreadyCheckedIn; the answer clears it on success and failure alike.
        Cache.isCheckInRunning = true
        TripService.start(context)
        val payload = json.encodeToString(CheckIn.Payload.serializer(), checkInData.toCheckInPayload(emptyList()))
        call("POST", "checkIn", payload, ErrorLocation.CheckIn, CheckIn.Response.serializer()) { response, error ->
            Cache.isCheckInRunning = false
            if (response == null) {
                TripService.stop(context)
                // call hands over exactly one of result and error, so error is set whenever
                // response is null.
                return@call delegates.forEach { it.onCheckInFailed(error!!) }
            }
            val trip = CurrentTrip(response.tripId, checkInData, response.ticket, System.currentTimeMillis())
            // The trip is stored before tracking and timers start, so isCheckedIn is already true
            // when tracking events reach answerStops.
            setCurrentTrip(trip)
            tracking.start(trip.startEvent())
            follow(trip)
            delegates.forEach { it.onDidCheckIn(checkInData, response.ticket) }
        }
    }

    override fun checkOut(stop: Stop) = checkOut(stop, CheckOut.Payload.CheckOutType.Manual)

    private fun checkOut(stop: Stop, checkOutType: CheckOut.Payload.CheckOutType) {
        val trip = Cache.currentTrip
        if (trip == null || Cache.isCheckOutRunning) {
            val code = if (trip == null) ErrorCode.NotCheckedIn else ErrorCode.CheckOutRunning
            return delegates.forEach { it.onCheckOutFailed(Error(code, ErrorLocation.CheckOut)) }
        }
        Cache.isCheckOutRunning = true
        val payload = CheckOut.Payload(trip.tripId, stop.name, stop.globalId, listOfNotNull(stop.wgs84), checkOutType)
        // The callback keeps the trip captured above, so its check-in data still reach
        // onDidCheckOut after endTrip has cleared Cache.
        call("POST", "checkOut", json.encodeToString(CheckOut.Payload.serializer(), payload), ErrorLocation.CheckOut,
            CheckOut.Response.serializer()) { response, error ->
            Cache.isCheckOutRunning = false
            // A failed check-out leaves the trip and tracking in place.
            if (response == null) return@call delegates.forEach { it.onCheckOutFailed(error!!) }
            endTrip()
            val checkOutData = CheckOutData.fromCheckOutResponse(response, trip.tripId, checkOutType)
            delegates.forEach { it.onDidCheckOut(checkOutData, trip.checkInData) }
        }
    }

    override fun resumeCurrentTrip(callback: (Boolean) -> Unit) {
        // after a restart the trip is read back from the preferences
        if (!Cache.isCurrentTripSet) {
            // The preferences are read only when Cache holds no trip state yet; stored JSON that
            // fails to parse counts as no trip.
            Cache.currentTrip = preferences.getString(CURRENT_TRIP, null)
                ?.let { runCatching { json.decodeFromString(CurrentTrip.serializer(), it) }.getOrNull() }
        }
        val trip = Cache.currentTrip ?: return callback(false)
        // follow re-arms the timers from the stored checkInTime, so a trip already past its
        // maxDuration is force-checked-out right away and its reminder is skipped.
        tracking.resumeTracking(listOf(trip.startEvent()))
        follow(trip)
        callback(true)
    }

    override fun cancelCheckIn(callback: (Error?) -> Unit) {
        val trip = Cache.currentTrip ?: return callback(Error(ErrorCode.NotCheckedIn, null))
        // The trip ends only if the answer parses as a JSON object; otherwise it stays and the
        // error goes to the callback.
        call("DELETE", "trips/${trip.tripId}", null, null, JsonObject.serializer()) { _, error ->
            if (error == null) endTrip()
            callback(error)
        }
    }

    override fun getOrderWindows(callback: (List<TicketPriceOrderWindow>?, Error?) -> Unit) =
        call("GET", "orderWindows", null, null, ListSerializer(PriceOrderWindow.serializer())) { windows, error ->
            callback(windows?.map { TicketPriceOrderWindow.fromRequestData(it)!! }, error)
        }

    override fun getMyTickets(orderWindowId: Long, callback: (List<Ticket>?, Long?, Error?) -> Unit) =
        call("GET", "orderWindows/$orderWindowId/tickets", null, null, MyTickets.serializer()) { myTickets, error ->
            callback(myTickets?.tickets, myTickets?.sequenceNumber, error)
        }

    override fun getMyTickets(from: String, to: String, index: Int, maxNumber: Int, callback: (List<Ticket>?, Error?) -> Unit) =
        call("GET", "tickets", null, null, ListSerializer(Ticket.serializer()),
            mapOf("from" to from, "to" to to, "index" to "$index", "maxNumber" to "$maxNumber"), callback)

    override fun getTicketDetails(ticketId: Long, callback: (Ticket?, Error?) -> Unit) =
        call("GET", "tickets/$ticketId", null, null, Ticket.serializer(), onResult = callback)

    override fun getCiBoTicketDetails(ticketOrderId: Long, callback: (TicketPricing?, Error?) -> Unit) =
        call("GET", "ticketOrders/$ticketOrderId", null, null, Pricing.serializer()) { pricing, error ->
            callback(TicketPricing.fromRequestData(pricing), error)
        }

    override fun getBestPrice(from: String, to: String, callback: (List<TicketPricing>?, Error?) -> Unit) =
        call("GET", "bestPrice", null, null, ListSerializer(Pricing.serializer()), mapOf("from" to from, "to" to to)) { pricings, error ->
            callback(pricings?.map { TicketPricing.fromRequestData(it)!! }, error)
        }

    override fun onUpdate(event: Event) {
        when (event.action) {
            Event.Action.LocationUpdate -> event.location?.wgs84?.let {
                location = it
                answerStops(nearbyStops(it), null)
            }
            Event.Action.LocationUnknown -> answerStops(null, Error(ErrorCode.NoLocation, null))
            // Only the first stop info counts; one without a usable name and id leaves lastStop
            // unchanged.
            Event.Action.StopFound, Event.Action.StopUpdate -> event.stopInfo?.firstOrNull()?.toStop()?.let { lastStop = it }
            else -> {}
        }
    }

    private fun nearbyStops(here: Coordinate) = tracking.getNearbyStops(here).mapNotNull { it.toStop() }

    private fun answerStops(stops: List<Stop>?, error: Error?) {
        if (stopsCallbacks.isEmpty()) return
        // The list is copied and cleared before anyone is answered, so a callback that asks again
        // from inside is not answered twice by this loop.
        val callbacks = stopsCallbacks.toList()
        stopsCallbacks.clear()
        // tracking ran only for these answers
        if (!isCheckedIn) tracking.stop()
        callbacks.forEach { it(stops, error) }
    }

    /**
     * The name falls back to origin and the id to globalId; if either stays null there is no stop,
     * while missing coordinates simply stay null.
     */
    private fun Event.StopInfo.toStop() =
        (name ?: origin)?.let { name -> (id ?: globalId)?.let { Stop(name, it, coord?.lat, coord?.lon) } }

    private fun CurrentTrip.startEvent() = Event(action = Event.Action.StopFound, stopInfo = listOf(checkInData.toStopInfo()))

    /** Shows the trip in the service and checks it out by force once it lasted the ticket's maxDuration. */
    private fun follow(trip: CurrentTrip) {
        lastStop = trip.checkInData.stop
        TripService.start(context)
        // Earlier timers are removed first, so following the trip again never leaves two sets
        // armed.
        main.removeCallbacksAndMessages(TIMERS)
        val maxDuration = trip.ticket.maxDuration
        // With maxDuration 90, counted in minutes as MINUTE scales it, the end is checkInTime +
        // 5,400,000 ms; the reminder comes at 80 minutes and shows 80 as the duration reached.
        val end = trip.checkInTime + maxDuration * MINUTE
        // The reminder is skipped once its time has passed, as after a late resume; the forced
        // check-out is always armed.
        if (end - REMINDER_MINUTES * MINUTE > System.currentTimeMillis()) {
            schedule(end - REMINDER_MINUTES * MINUTE) {
                display(NotificationCode.CheckOutReminder, trip, maxDuration - REMINDER_MINUTES)
            }
        }
        schedule(end) {
            display(NotificationCode.ForcedCheckOut, trip, maxDuration)
            checkOut(lastStop ?: trip.checkInData.stop, CheckOut.Payload.CheckOutType.Forced)
        }
    }

    private fun schedule(time: Long, action: () -> Unit) {
        // postAtTime counts in uptime, so the wall-clock target becomes an offset from now: a
        // target 5 minutes ahead runs at uptime + 300,000, and a past one runs as soon as
        // possible. TIMERS tags each timer so they can be removed together.
        main.postAtTime(action, TIMERS, SystemClock.uptimeMillis() + time - System.currentTimeMillis())
    }

    private fun display(code: NotificationCode, trip: CurrentTrip, currentDuration: Int) {
        val notification = Notification(code, I18n.get(code, lastStop ?: trip.checkInData.stop, trip.ticket.maxDuration, currentDuration))
        delegates.forEach { it.onDisplayNotification(notification) }
    }

    private fun endTrip() {
        // The stored trip is cleared first, then the timers, tracking and the trip service stop,
        // so nothing keeps following a trip that is gone.
        setCurrentTrip(null)
        main.removeCallbacksAndMessages(TIMERS)
        tracking.stop()
        TripService.stop(context)
    }

    private fun setCurrentTrip(trip: CurrentTrip?) {
        // Cache changes at once, while apply() writes the preferences in the background; a null
        // trip removes the key, so resumeCurrentTrip finds nothing.
        Cache.currentTrip = trip
        preferences.edit().apply {
            if (trip == null) remove(CURRENT_TRIP) else putString(CURRENT_TRIP, json.encodeToString(CurrentTrip.serializer(), trip))
        }.apply()
    }

    /** Calls the backend; the answer, or what went wrong, comes on the main thread. */
    private fun <T> call(
        method: String, path: String, body: String?, location: ErrorLocation?, deserializer: DeserializationStrategy<T>,
        query: Map<String, String> = emptyMap(), onResult: (T?, Error?) -> Unit,
    ) {
        // Without an unexpired token, the callback runs at once on the caller's thread.
        val token = accessToken ?: return onResult(null, Error(ErrorCode.NotLoggedIn, location))
        val httpUrl = url.toHttpUrl().newBuilder().addPathSegment(organization).addPathSegment(client).addPathSegments(path)
            .apply { query.forEach { (name, value) -> addQueryParameter(name, value) } }.build()
        val request = Request.Builder().url(httpUrl).header("Authorization", "Bearer $token")
            .method(method, body?.toRequestBody(JSON_TYPE)).build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on its own threads, so each outcome is posted to the main
                // looper.
                main.post { onResult(null, Error(ErrorCode.NetworkError, location)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val (result, error) = response.use<Response, Pair<T?, Error?>> {
                    when {
                        // A 401 maps to NotLoggedIn and any other non-2xx status to ServerError
                        // carrying that status; a missing or unparsable body becomes UnknownError.
                        !it.isSuccessful -> null to Error(if (it.code == 401) ErrorCode.NotLoggedIn else ErrorCode.ServerError, location, it.code)
                        else -> runCatching { json.decodeFromString(deserializer, it.body!!.string()) to null }
                            .getOrElse { null to Error(ErrorCode.UnknownError, location) }
                    }
                }
                main.post { onResult(result, error) }
            }
        })
    }

    private companion object {
        const val PREFERENCES = "net.belteria.cibo"
        const val CURRENT_TRIP = "currentTrip"
        const val MINUTE = 60_000L
        const val REMINDER_MINUTES = 10
        /**
         * One token serves all instances; removal goes through each instance's own handler, so it
         * only touches that controller's timers.
         */
        val TIMERS = Any()
        val JSON_TYPE = "application/json".toMediaType()
    }
}
