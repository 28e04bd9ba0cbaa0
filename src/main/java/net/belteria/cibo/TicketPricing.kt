/*
 * Holds a ticket's price breakdown, built from an HTTP Pricing model or restored from JSON, and
 * encoded with toJson; both JSON directions use the shared json instance.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.models.Pricing

/**
 * Only code in this module can call the constructor, and the defaulted last two fields let JSON
 * that lacks them still decode.
 */
@Serializable
data class TicketPricing internal constructor (

    val fixPrice: Double,
    val demandRate: Double,
    val priceLevel: String?,
    val price: Double,
    val travelKilometer: Double,
    val kilometer: Double,
    val kilometerRounded: Double,
    val kilometerAccumulated: Double,
    val distancePrice: Double,
    val priceOrderWindow: List<TicketPriceOrderWindow>,
    val costFirst: Double,
    val numberFirst: Long,
    val costBike: Double,
    val numberBike: Long,
    val costChild: Double,
    val numberChild: Long,
    val additionalPrice: Double,
    val priceCalculationType: Int = 0,
    val prFixPriceDiscount: Double = 0.0
) {
    fun toJson(): String =
        json.encodeToString(serializer(), this)

    companion object {
        // Any decoding failure, such as malformed JSON or a missing required field, yields null
        // instead of throwing.
        fun fromJson(str: String): TicketPricing? = try {
            json.decodeFromString(serializer(), str)
        } catch (e: Throwable) {
            null
        }
        internal fun fromRequestData(response: Pricing?): TicketPricing? {
            response ?: return null
            // Arguments are passed by position in declaration order, so a reordered field must be
            // reordered here too; the !! throws if any order window converts to null.
            return TicketPricing(
                response.fixPrice,
                response.demandRate,
                response.priceLevel,
                response.price,
                response.travelKilometer,
                response.kilometer,
                response.kilometerRounded,
                response.kilometerAccumulated,
                response.distancePrice,
                response.priceOrderWindow.map { TicketPriceOrderWindow.fromRequestData(it)!! },
                response.costFirst,
                response.numberFirst,
                response.costBike,
                response.numberBike,
                response.costChild,
                response.numberChild,
                response.additionalPrice,
                response.priceCalculationType,
                response.prFixPriceDiscount
            )
        }
    }
}
