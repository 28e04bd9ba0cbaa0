/*
 * Holds one price order window record that kotlinx.serialization decodes from and encodes to JSON,
 * mapping each capitalised key onto a Kotlin property.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only PricePRReduction has a default, 0.0, which is used when that key is absent; PriceLevel is
 * the one field that may hold null.
 */
@Serializable
data class PriceOrderWindow(
    @SerialName("Duration")
    val duration: Long,
    @SerialName("Trips")
    val trips: Long,

    @SerialName("Price")
    val price: Double,
    @SerialName("PriceLevel")
    val priceLevel: String?,
    @SerialName("PriceLevelCap")
    val priceLevelCap: Double,
    @SerialName("Cap")
    val cap: Double,
    @SerialName("Accumulative")
    val accumulative: Double,
    @SerialName("OWID")
    val owID: Long,
    @SerialName("OWStart")
    val owStart: String,
    @SerialName("PriceGuarantee")
    val priceGuarantee: Double,
    @SerialName("DiscountLevel")
    val discountLevel: Double,
    @SerialName("PriceReduction")
    val priceReduction: Double,
    @SerialName("PricePRReduction")
    val pricePRReduction: Double = 0.0
)
