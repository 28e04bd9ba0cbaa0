/*
 * Stand-in for the CiBo ticketing backend that net.belteria.cibo talks to (the real one can't be had here).
 * A small HTTP server on 127.0.0.1 that keeps its state in memory, per organization, client and user:
 * check-in opens a trip and issues a ticket for the stop and the party, check-out prices the trip into daily
 * order windows with a price cap (answered in the Pricing/PriceOrderWindow wire format), and tickets, order
 * windows, ticket details, best prices and the service host info can be read back. Every request must carry
 * an access token that issueToken handed out. The tests and the start command start it; its base URL is the
 * `url` of initController.
 */
package cibobackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object CiboBackend {
    private const val FIX_PRICE = 1.5
    private const val PRICE_PER_KILOMETER = 0.2
    private const val BIKE_PRICE = 1.0
    private const val ANIMAL_PRICE = 1.0
    private const val DAY_CAP = 8.0
    private const val MAX_TRIP_MINUTES = 240

    private class Window(val id: Long, val start: Instant) {
        var trips = 0L
        var accumulative = 0.0
        var kilometers = 0.0
    }

    private class Ticket(val id: Long, val orderId: Long, val tripId: String, val window: Window, val sequenceNumber: Long,
                         val payload: JsonObject, val checkInTime: Instant) {
        var destination: JsonObject? = null
        var checkOutTime: Instant? = null
        var price: Double? = null
        var pricing: JsonObject? = null
    }

    private class Account {
        val windows = ArrayList<Window>()
        val tickets = ArrayList<Ticket>()
    }

    private class Failure(val status: Int, message: String) : Exception(message)

    private var baseUrl: String? = null
    private val tokens = HashMap<String, String>()
    private val accounts = HashMap<String, Account>()
    private var nextId = 1L

    /** Starts the server once and returns its base URL. */
    @JvmStatic
    @Synchronized
    fun start(): String = baseUrl ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
        createContext("/") { handle(it) }
        start()
        "http://127.0.0.1:${address.port}".also { baseUrl = it }
    }

    /** Hands out an access token for the user, as the identity provider would. */
    @JvmStatic
    @Synchronized
    fun issueToken(user: String): String = UUID.randomUUID().toString().also { tokens[it] = user }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val (status, body) = try {
            synchronized(this) { 200 to route(exchange) }
        } catch (e: Failure) {
            e.status to JsonObject(mapOf("error" to JsonPrimitive(e.message)))
        } catch (e: Exception) {
            400 to JsonObject(mapOf("error" to JsonPrimitive(e.toString())))
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // Paths are /{organization}/{client}/{resource}[/{id}[/tickets]]
    private fun route(exchange: HttpExchange): JsonElement {
        val path = exchange.requestURI.path.trim('/').split('/')
        if (path.size < 3) throw Failure(404, "no such resource")
        val user = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: throw Failure(401, "invalid access token")
        val account = accounts.getOrPut("${path[0]}/${path[1]}/$user") { Account() }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = if (exchange.requestMethod == "POST") Json.parseToJsonElement(exchange.requestBody.reader().readText()).jsonObject else null
        val id = path.getOrNull(3)?.toLongOrNull()
        return when ("${exchange.requestMethod} ${path.drop(2).mapIndexed { i, it -> if (i == 1) "{id}" else it }.joinToString("/")}") {
            "GET serviceHostInfo" -> serviceHostInfo(exchange)
            "POST checkIn" -> checkIn(account, body!!)
            "POST checkOut" -> checkOut(account, body!!)
            "DELETE trips/{id}" -> {
                if (!account.tickets.removeIf { it.tripId == path[3] && it.checkOutTime == null }) throw Failure(404, "no open trip")
                JsonObject(emptyMap())
            }
            "GET orderWindows" -> JsonArray(account.windows.map { windowJson(it) })
            "GET orderWindows/{id}/tickets" -> {
                val window = account.windows.firstOrNull { it.id == id } ?: throw Failure(404, "no such order window")
                JsonObject(mapOf("sequenceNumber" to JsonPrimitive(window.trips),
                    "tickets" to JsonArray(account.tickets.filter { it.window == window }.map { ticketJson(it) })))
            }
            "GET tickets" -> JsonArray(inRange(account, query).drop(query.getValue("index").toInt())
                .take(query.getValue("maxNumber").toInt()).map { ticketJson(it) })
            "GET tickets/{id}" -> ticketJson(account.tickets.firstOrNull { it.id == id } ?: throw Failure(404, "no such ticket"))
            "GET ticketOrders/{id}" -> account.tickets.firstOrNull { it.orderId == id }?.pricing ?: throw Failure(404, "no priced ticket order")
            "GET bestPrice" -> JsonArray(inRange(account, query).mapNotNull { it.pricing })
            else -> throw Failure(404, "no such resource")
        }
    }

    private fun serviceHostInfo(exchange: HttpExchange): JsonElement {
        val zone = TimeZone.getDefault()
        val now = Date()
        return json("Environment" to "stand-in", "Server" to "127.0.0.1:${exchange.localAddress.port}", "Version" to "1",
            "Modules" to JsonArray(listOf("CheckIn", "CheckOut", "Tickets", "Pricing").map {
                json("Name" to it, "Protected" to true, "Running" to true, "Version" to "1")
            }),
            "TimeZone" to json("DaylightName" to zone.getDisplayName(true, TimeZone.LONG), "DaylightSavingTime" to zone.inDaylightTime(now),
                "Name" to zone.id, "UtcOffset" to zone.getOffset(now.time) / 60000))
    }

    private fun checkIn(account: Account, payload: JsonObject): JsonElement {
        if (account.tickets.any { it.checkOutTime == null }) throw Failure(409, "already checked in")
        val now = Instant.now()
        val day = now.truncatedTo(ChronoUnit.DAYS)
        val window = account.windows.firstOrNull { it.start == day } ?: Window(nextId++, day).also { account.windows.add(it) }
        window.trips++
        val ticket = Ticket(nextId++, nextId++, UUID.randomUUID().toString(), window, window.trips, payload, now)
        account.tickets.add(ticket)
        return json("tripId" to ticket.tripId, "ticket" to ticketJson(ticket))
    }

    private fun checkOut(account: Account, payload: JsonObject): JsonElement {
        val ticket = account.tickets.firstOrNull { it.tripId == payload.string("tripId") && it.checkOutTime == null }
            ?: throw Failure(404, "no open trip")
        val window = ticket.window
        val party = ticket.payload
        val kilometers = distance(party["coord"]!!.jsonArray.firstOrNull(), payload["coord"]!!.jsonArray.firstOrNull())
        val kilometersRounded = ceil(kilometers)
        val distancePrice = money(kilometersRounded * PRICE_PER_KILOMETER)
        val fare = FIX_PRICE + distancePrice
        val (adults, children) = party.int("numAdults") to party.int("numChildren")
        val numberFirst = if (party["firstClass"]!!.jsonPrimitive.boolean) adults + children else 0
        val costChild = money(children * fare * 0.5)
        val costFirst = money(numberFirst * fare * 0.5)
        val costBike = party.int("numBikes") * BIKE_PRICE
        val additionalPrice = party.int("numAnimals") * ANIMAL_PRICE
        val price = money(adults * fare + costChild + costFirst + costBike + additionalPrice)
        val refund = money(price - min(price, max(0.0, DAY_CAP - window.accumulative)))
        window.accumulative = money(window.accumulative + price)
        window.kilometers += kilometers
        ticket.destination = payload
        ticket.checkOutTime = Instant.now()
        ticket.price = price
        ticket.pricing = json("FixPrice" to FIX_PRICE, "DemandRate" to 1.0, "PriceLevel" to null, "Price" to price,
            "TravelKilometer" to kilometers, "Kilometer" to kilometers, "KilometerRounded" to kilometersRounded,
            "KilometerAccumulated" to window.kilometers, "DistancePrice" to distancePrice,
            "PriceOrderWindow" to JsonArray(listOf(windowJson(window))), "CostFirst" to costFirst, "NumberFirst" to numberFirst,
            "CostBike" to costBike, "NumberBike" to party.int("numBikes"), "CostChild" to costChild, "NumberChild" to children,
            "AdditionalPrice" to additionalPrice, "PriceCalculation" to 0, "PRFixPriceDiscount" to 0.0)
        val leg = json("origin" to party.string("stop"), "originId" to party.string("stopId"),
            "destination" to payload.string("stop"), "destinationId" to payload.string("stopId"),
            "departure" to ticket.checkInTime.toString(), "arrival" to ticket.checkOutTime.toString())
        return json("ticketOrderId" to ticket.orderId,
            "trip" to json("legs" to JsonArray(listOf(leg)), "price" to price, "priceCap" to DAY_CAP, "refund" to refund))
    }

    private fun windowJson(window: Window) = json("Duration" to 1440, "Trips" to window.trips,
        "Price" to min(window.accumulative, DAY_CAP), "PriceLevel" to null, "PriceLevelCap" to DAY_CAP, "Cap" to DAY_CAP,
        "Accumulative" to window.accumulative, "OWID" to window.id, "OWStart" to window.start.toString(),
        "PriceGuarantee" to DAY_CAP, "DiscountLevel" to 0.0, "PriceReduction" to money(max(0.0, window.accumulative - DAY_CAP)),
        "PricePRReduction" to 0.0)

    private fun ticketJson(ticket: Ticket) = json("ticketId" to ticket.id, "ticketOrderId" to ticket.orderId,
        "orderWindowId" to ticket.window.id, "sequenceNumber" to ticket.sequenceNumber, "origin" to stopJson(ticket.payload),
        "destination" to ticket.destination?.let { stopJson(it) }, "checkInTime" to ticket.checkInTime.toString(),
        "checkOutTime" to ticket.checkOutTime?.toString(), "price" to ticket.price, "maxDuration" to MAX_TRIP_MINUTES)

    private fun stopJson(request: JsonObject): JsonObject {
        val coord = request["coord"]!!.jsonArray.firstOrNull()?.jsonObject
        return json("name" to request.string("stop"), "globalId" to request.string("stopId"), "lat" to coord?.get("lat"), "lon" to coord?.get("lon"))
    }

    // from and to are ISO instants or dates (a date stands for its start, UTC); to is exclusive
    private fun inRange(account: Account, query: Map<String, String>): List<Ticket> {
        val (from, to) = listOf("from", "to").map {
            val value = query.getValue(it)
            if (value.length == 10) LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant() else Instant.parse(value)
        }
        return account.tickets.filter { it.checkInTime >= from && it.checkInTime < to }.sortedBy { it.checkInTime }
    }

    // great-circle distance in kilometres, 0 when either coordinate is missing
    private fun distance(a: JsonElement?, b: JsonElement?): Double {
        if (a == null || b == null) return 0.0
        val (lat1, lon1) = listOf("lat", "lon").map { Math.toRadians(a.jsonObject[it]!!.jsonPrimitive.double) }
        val (lat2, lon2) = listOf("lat", "lon").map { Math.toRadians(b.jsonObject[it]!!.jsonPrimitive.double) }
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    private fun money(value: Double) = Math.round(value * 100) / 100.0

    private fun JsonObject.string(key: String) = this[key]!!.jsonPrimitive.content

    private fun JsonObject.int(key: String) = this[key]!!.jsonPrimitive.int

    private fun json(vararg entries: Pair<String, Any?>) = JsonObject(entries.associate { (key, value) ->
        key to when (value) {
            null -> JsonNull
            is JsonElement -> value
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    })
}
