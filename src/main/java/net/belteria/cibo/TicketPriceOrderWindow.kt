package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.models.PriceOrderWindow

@Serializable
data class TicketPriceOrderWindow(
    val duration: Long /* The duration of the order window. */,
    val trips: Long /* The number of trips represented by this order window. */,
    val price: Double /* The price captured for the whole order window. */,
    val priceLevel: String? /* The price level for this ticket. */,
    val priceLevelCap: Double,
    val cap: Double,
    val accumulative: Double,
    val owID: Long /* The ID of the OrderWindow. */,
    val owStart: String /* The start date of this order window. */,
    val priceGuarantee: Double,
    val discountLevel: Double,
    val priceReduction: Double,
    val pricePRReduction: Double = 0.0
) {
    /**
     * Encodes with the same json instance that fromJson decodes with.
     */
    fun toJson(): String {
        return json.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Any decoding failure, such as malformed text or a missing required field, yields null
         * rather than an exception. pricePRReduction may be absent and then reads as 0.0.
         */
        fun fromJson(str: String): TicketPriceOrderWindow? {
            return try {
                json.decodeFromString(serializer(),str)
            } catch (e: Throwable) {
                return null
            }
        }

        /**
         * A null response maps to null. Otherwise every field is copied one-to-one, so a field
         * added to both types must also be added here.
         */
        internal fun fromRequestData(response: PriceOrderWindow?): TicketPriceOrderWindow? {
            if (response == null)
                return null

            return TicketPriceOrderWindow(
                duration = response.duration,
                trips = response.trips,
                price = response.price,
                priceLevel = response.priceLevel,
                priceLevelCap = response.priceLevelCap,
                cap = response.cap,
                accumulative = response.accumulative,
                owID =  response.owID,
                owStart = response.owStart,
                priceGuarantee = response.priceGuarantee,
                discountLevel = response.discountLevel,
                priceReduction = response.priceReduction,
                pricePRReduction = response.pricePRReduction
            )
        }
    }
}
