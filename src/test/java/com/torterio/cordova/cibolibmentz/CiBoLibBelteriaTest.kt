/*
 * Drives the CiBoLibBelteria actions through a Bridge against a CiboBackend started for the test,
 * under Robolectric. setUp clears Cache and calls initController, whose callback stays open and
 * carries every later event. next reads these events one at a time, counting them in seen. Helpers
 * log in, check in at the main stop and run a whole trip. Each test checks the JSON payloads of
 * the actions it calls: string answers carry an s prefix and absent ones read N.
 */
package com.torterio.cordova.cibolibmentz

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import cibobackend.CiboBackend
import de.quaralix.mova.Bridge
import net.belteria.cibo.Cache
import net.belteria.cibo.service.TripService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CiBoLibBelteriaTest {
    private val service = "CiBoLibBelteria"
    /**
     * The check-in and check-out actions take a stop as a JSON string with name, globalId and
     * coordinates; the two stops lie on one latitude, 0.06 degrees of longitude apart.
     */
    private val main = JSONObject(mapOf("name" to "Hauptbahnhof", "globalId" to "de:1000:1", "lat" to 50.0, "lon" to 8.27)).toString()
    private val market = JSONObject(mapOf("name" to "Marktplatz", "globalId" to "de:1000:2", "lat" to 50.0, "lon" to 8.33)).toString()
    private lateinit var bridge: Bridge
    private lateinit var events: String
    /**
     * Counts the events already taken from the initController callback; next raises it before
     * awaiting, so each call yields one new event.
     */
    private var seen = 0

    @Before
    fun setUp() {
        // a new process: nothing cached
        Cache.currentTrip = null
        Cache.isCurrentTripSet = false
        Cache.isCheckInRunning = false
        Cache.isCheckOutRunning = false
        bridge = Bridge()
        // The returned callback id is kept in events, because every later plugin event arrives on
        // this one callback.
        events = bridge.exec(service, "initController", "belteria", "mova", CiboBackend.start(), "Mova", "started", "checked in")
        // Consumes the onInitController event so that a test's first next() returns the first
        // event that test causes.
        next()
    }

    /** The next event on the initController callback. */
    private fun next(): JSONObject = JSONObject(bridge.await(events, ++seen)[seen - 1].payload)

    private fun call(action: String, vararg args: Any) = bridge.call(service, action, *args)

    private fun login(token: String = CiboBackend.issueToken(UUID.randomUUID().toString())) {
        bridge.exec(service, "setAccessToken", token, 3600)
        // Reading the login event here keeps the seen counter in step with the callback for the
        // test's later next() calls.
        assertEquals("onDidLogin", next().getString("name"))
    }

    private fun checkInAtMain(): JSONObject {
        // Returns the next event whatever it is: onDidCheckIn, or an event carrying an error when
        // the user is not logged in or is already checked in, as the checkIn test asserts.
        bridge.exec(service, "checkIn", main, 1, 1, 0, 1, false)
        return next()
    }

    /** A trip from the main station to the market place; the onDidCheckOut event. */
    private fun trip(): JSONObject {
        login()
        checkInAtMain()
        // The check-in event that checkInAtMain returned is ignored here; only the check-out event
        // is returned.
        bridge.exec(service, "checkOut", market)
        return next()
    }

    /**
     * For actions whose payload is a JSON array.
     */
    private fun array(action: String, vararg args: Any) = JSONArray(call(action, *args).payload)

    @Test
    fun initController() {
        // This first result is the onInitController event that setUp already consumed;
        // keepCallback shows the callback stays open for the events that follow.
        val init = bridge.await(events, 1)[0]
        assertTrue(init.keepCallback)
        assertEquals("onInitController", JSONObject(init.payload).getString("name"))
    }

    @Test
    fun addDelegate() {
        // addDelegate opens a second callback that receives events too, here the login event,
        // which login also takes from the main callback.
        val added = bridge.exec(service, "addDelegate")
        login()
        assertEquals("onDidLogin", JSONObject(bridge.await(added, 1)[0].payload).getString("name"))
    }

    @Test
    fun removeDelegate() {
        val added = bridge.exec(service, "addDelegate")
        bridge.exec(service, "removeDelegate")
        login()
        // After removeDelegate the delegate callback is expected to hold no result, although login
        // still fires its event on the main callback.
        assertTrue(bridge.await(added, 0).isEmpty())
    }

    @Test
    fun setAccessToken() {
        bridge.exec(service, "setAccessToken", "unknown", 3600)
        val failed = next()
        assertEquals("onLoginFailed", failed.getString("name"))
        assertEquals("Please log in. (Code 401)", failed.getJSONObject("error").getString("message"))
        // a refused token is dropped
        assertEquals("N", call("getAccessToken").payload)
    }

    @Test
    fun getAccessToken() {
        val token = CiboBackend.issueToken("getAccessToken")
        login(token)
        // The payload is the token that was sent, with the s prefix the bridge puts before
        // strings.
        assertEquals("s$token", call("getAccessToken").payload)
    }

    @Test
    fun deleteAccessToken() {
        login()
        bridge.exec(service, "deleteAccessToken")
        assertEquals("onDidLogout", next().getString("name"))
        // After logout getAccessToken answers N, the same answer as after a refused token.
        assertEquals("N", call("getAccessToken").payload)
    }

    @Test
    fun getNearbyStops() {
        // The answer needs a location fix, so the id is awaited only after one has been simulated.
        val id = bridge.exec(service, "getNearbyStops")
        // the location fix that tracking, started for the question, gets
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The fix lies on the main stop's coordinates with 5 m accuracy, and both the wall-clock
        // time and the elapsed-realtime clock are set to now.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.0; longitude = 8.27; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        val stops = JSONArray(bridge.await(id, 1)[0].payload)
        // The expected order puts the stop at the fix first, as a platform whose globalId extends
        // the main stop's, and the market stop farther east second.
        assertEquals("Hauptbahnhof Steig A", stops.getJSONObject(0).getString("name"))
        assertEquals("de:1000:1:1", stops.getJSONObject(0).getString("globalId"))
        assertEquals("Marktplatz", stops.getJSONObject(1).getString("name"))
    }

    @Test
    fun checkIn() {
        // without a token
        assertEquals("Please log in to check in. (Code 2)", checkInAtMain().getJSONObject("error").getString("message"))
        login()
        val checkedIn = checkInAtMain()
        assertEquals("onDidCheckIn", checkedIn.getString("name"))
        // forRequest echoes the stop passed to checkIn.
        assertEquals("Hauptbahnhof", checkedIn.getJSONObject("forRequest").getJSONObject("stop").getString("name"))
        val ticket = checkedIn.getJSONObject("ticket")
        assertEquals("de:1000:1", ticket.getJSONObject("origin").getString("globalId"))
        assertEquals(240, ticket.getInt("maxDuration"))
        // the trip service shows the checked-in notification of initController's texts
        val app = RuntimeEnvironment.getApplication()
        // checkIn asks the platform to start TripService, which Robolectric only records; the test
        // builds the service from the recorded intent and delivers a start command so that it
        // posts its notification.
        val started = shadowOf(app).peekNextStartedService()
        assertEquals(TripService::class.java.name, started.component!!.className)
        Robolectric.buildService(TripService::class.java, started).create().startCommand(0, 1)
        // single() fails unless exactly one notification is posted.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("checked in", shown.extras.getString(Notification.EXTRA_TEXT))
        // once is enough
        assertEquals("AlreadyCheckedIn", checkInAtMain().getJSONObject("error").getString("errorCode"))
    }

    @Test
    fun checkOut() {
        val checkedOut = trip()
        assertEquals("onDidCheckOut", checkedOut.getString("name"))
        assertEquals("Hauptbahnhof", checkedOut.getJSONObject("checkInData").getJSONObject("stop").getString("name"))
        val data = checkedOut.getJSONObject("checkOutData")
        assertEquals("Marktplatz", data.getJSONObject("destination").getString("name"))
        assertFalse(data.getBoolean("isForcedCheckOut"))
        assertTrue(data.getDouble("price") > 0)
        assertFalse(call("isCheckedIn").ok())
    }

    @Test
    fun resumeCurrentTrip() {
        // With no stored trip there is nothing to resume.
        assertEquals("sfalse", call("resumeCurrentTrip").payload)
        login()
        checkInAtMain()
        // a restart: the trip comes back from storage
        Cache.currentTrip = null
        Cache.isCurrentTripSet = false
        assertEquals("strue", call("resumeCurrentTrip").payload)
        // The trip read back from storage keeps its check-in stop.
        assertEquals("Hauptbahnhof", JSONObject(call("getCurrentCheckInData").payload).getJSONObject("stop").getString("name"))
    }

    @Test
    fun isCheckedIn() {
        assertEquals("sfalse", call("isCheckedIn").payload)
        login()
        checkInAtMain()
        assertEquals("strue", call("isCheckedIn").payload)
    }

    @Test
    fun cancelCheckIn() {
        // Cancelling with no trip answers with an error payload that carries an errorCode.
        assertEquals("NotCheckedIn", JSONObject(call("cancelCheckIn").payload).getString("errorCode"))
        login()
        checkInAtMain()
        // cancelCheckIn is exec'd and finishes later, so the loop polls isCheckedIn every 20 ms
        // for at most 10 s instead of awaiting a result.
        bridge.exec(service, "cancelCheckIn")
        val end = System.currentTimeMillis() + 10000
        while (call("isCheckedIn").ok() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertFalse(call("isCheckedIn").ok())
        // the backend has no open trip left either
        assertEquals("onDidCheckIn", checkInAtMain().getString("name"))
    }

    @Test
    fun getCurrentCheckInData() {
        login()
        checkInAtMain()
        val data = JSONObject(call("getCurrentCheckInData").payload)
        assertEquals("de:1000:1", data.getJSONObject("stop").getString("globalId"))
        assertEquals(1, data.getInt("numChildren"))
    }

    @Test
    fun getCurrentTicket() {
        login()
        val ticketId = checkInAtMain().getJSONObject("ticket").getLong("ticketId")
        // The current ticket is the one carried by the check-in event.
        assertEquals(ticketId, JSONObject(call("getCurrentTicket").payload).getLong("ticketId"))
    }

    @Test
    fun getOrderWindows() {
        trip()
        val windows = array("getOrderWindows")
        // One trip gives a single order window, counting one trip.
        assertEquals(1, windows.length())
        assertEquals(1, windows.getJSONObject(0).getInt("trips"))
    }

    @Test
    fun getMyTicketsOrderWindow() {
        val orderId = trip().getJSONObject("checkOutData").getLong("ticketOrderId")
        // The owID of the only window selects it.
        val windowId = array("getOrderWindows").getJSONObject(0).getLong("owID")
        val tickets = array("getMyTicketsOrderWindow", windowId)
        assertEquals(orderId, tickets.getJSONObject(0).getLong("ticketOrderId"))
    }

    @Test
    fun getMyTicketsFromTo() {
        val orderId = trip().getJSONObject("checkOutData").getLong("ticketOrderId")
        // The range covers the trip; changing the first number from 0 to 1 moves past the only
        // ticket, leaving an empty array.
        assertEquals(orderId, array("getMyTicketsFromTo", "2000-01-01", "2100-01-01", 0, 10).getJSONObject(0).getLong("ticketOrderId"))
        assertEquals(0, array("getMyTicketsFromTo", "2000-01-01", "2100-01-01", 1, 10).length())
    }

    @Test
    fun getTicketDetails() {
        val orderId = trip().getJSONObject("checkOutData").getLong("ticketOrderId")
        val ticketId = array("getMyTicketsFromTo", "2000-01-01", "2100-01-01", 0, 1).getJSONObject(0).getLong("ticketId")
        // Details are fetched by ticketId and must point back to the order the checkout created.
        val ticket = JSONObject(call("getTicketDetails", ticketId).payload)
        assertEquals(orderId, ticket.getLong("ticketOrderId"))
        assertEquals("Marktplatz", ticket.getJSONObject("destination").getString("name"))
    }

    @Test
    fun getBestPrice() {
        val price = trip().getJSONObject("checkOutData").getDouble("price")
        val prices = array("getBestPrice", "2000-01-01", "2100-01-01")
        // A delta of 0.0 requires that the best price over a range holding one trip equals that
        // trip's price exactly.
        assertEquals(price, prices.getJSONObject(0).getDouble("price"), 0.0)
    }

    @Test
    fun getCiBoTicketDetails() {
        val data = trip().getJSONObject("checkOutData")
        val details = JSONObject(call("getCiBoTicketDetails", data.getLong("ticketOrderId")).payload)
        assertEquals(data.getDouble("price"), details.getDouble("price"), 0.0)
        // The window in the details counts the one trip, as getOrderWindows does.
        assertEquals(1, details.getJSONArray("priceOrderWindow").getJSONObject(0).getInt("trips"))
    }

    @Test
    fun aTripThatLastsTooLongIsCheckedOut() {
        login()
        val maxDuration = checkInAtMain().getJSONObject("ticket").getLong("maxDuration")
        // Advances the main looper's clock without waiting, to 10 minutes before the ticket's
        // maxDuration: the 240 that checkIn asserts gives 230 minutes, where the reminder event is
        // expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(maxDuration - 10))
        assertEquals("CheckOutReminder", next().getJSONObject("notification").getString("code"))
        // The remaining 10 minutes reach maxDuration, which brings a ForcedCheckOut notification
        // event and then onDidCheckOut.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals("ForcedCheckOut", next().getJSONObject("notification").getString("code"))
        val checkedOut = next()
        assertEquals("onDidCheckOut", checkedOut.getString("name"))
        assertTrue(checkedOut.getJSONObject("checkOutData").getBoolean("isForcedCheckOut"))
    }
}
