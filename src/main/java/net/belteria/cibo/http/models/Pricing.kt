/*
 * Holds one price breakdown as an immutable kotlinx.serialization data class: each @SerialName
 * binds a PascalCase JSON key to a camelCase property, and the PriceOrderWindow list is decoded
 * with that type's own serializer.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property without a default must be present in the input, and priceLevel's key must appear
 * too, though it may hold null; PriceCalculation and PRFixPriceDiscount fall back to 0 when
 * absent.
 */
@Serializable
data class Pricing(
    @SerialName("FixPrice")
    val fixPrice: Double,
    @SerialName("DemandRate")
    val demandRate: Double,
    @SerialName("PriceLevel")
    val priceLevel: String?,
    @SerialName("Price")
    val price: Double,
    @SerialName("TravelKilometer")
    val travelKilometer: Double,
    @SerialName("Kilometer")
    val kilometer: Double,
    @SerialName("KilometerRounded")
    val kilometerRounded: Double,
    @SerialName("KilometerAccumulated")
    val kilometerAccumulated: Double,
    @SerialName("DistancePrice")
    val distancePrice: Double,
    @SerialName("PriceOrderWindow")
    val priceOrderWindow: List<PriceOrderWindow>,
    @SerialName("CostFirst")
    val costFirst: Double,
    @SerialName("NumberFirst")
    val numberFirst: Long,
    @SerialName("CostBike")
    val costBike: Double,
    @SerialName("NumberBike")
    val numberBike: Long,
    @SerialName("CostChild")
    val costChild: Double,
    @SerialName("NumberChild")
    val numberChild: Long,
    @SerialName("AdditionalPrice")
    val additionalPrice: Double,
    @SerialName("PriceCalculation")
    val priceCalculationType: Int = 0,
    @SerialName("PRFixPriceDiscount")
    val prFixPriceDiscount: Double = 0.0,
)
