/*
 * Holds a check-in's stop, passenger and bike counts, class, discount card, existing ticket and
 * key/value options, and converts it to and from three forms: its own JSON string, the HTTP
 * CheckIn.Payload and the tracking Event.StopInfo. fromCheckInPayload and toCheckInPayload mirror
 * each other field by field, except that only one coordinate survives and outgoing options get a
 * base list prepended. toStopInfo reads the stop and two specific option keys to build tracking
 * data.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import net.belteria.cibo.http.models.CheckIn
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.jsonNonstrict
import net.belteria.tracking.Event

@Serializable
data class CheckInData(
    val stop: Stop,
    val numAdults: Int,
    val numChildren: Int,
    val numAnimals: Int,
    val numBikes: Int,
    val firstClass: Boolean,
    val discountCard: String? = null,
    val existingTicket: ExistingTicket? = null,
    val commonOptions: List<CommonOption>? = null,
) {

    /**
     * Lets callers omit discountCard; it is passed on as null in its position.
     */
    constructor(
        stop: Stop,
        numAdults: Int,
        numChildren: Int,
        numAnimals: Int,
        numBikes: Int,
        firstClass: Boolean,
        existingTicket: ExistingTicket? = null,
        commonOptions: List<CommonOption>? = null,
    ) : this(stop, numAdults, numChildren, numAnimals, numBikes, firstClass, null, existingTicket, commonOptions)

    fun toJson(): String {
        return json.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Any decoding failure, such as malformed JSON or missing required fields, yields null
         * instead of an exception.
         */
        fun fromJson(str: String): CheckInData? {
            return kotlin.runCatching {
                json.decodeFromString(serializer(), str)
            }.getOrNull()
        }

        internal fun fromCheckInPayload(payload: CheckIn.Payload): CheckInData {
            return CheckInData(
                stop = Stop(
                    payload.stop,
                    payload.stopId,
                    lat = payload.coord.firstOrNull()?.lat,
                    lon = payload.coord.firstOrNull()?.lon,
                ),
                numAdults = payload.numAdults,
                numChildren = payload.numChildren,
                numAnimals = payload.numAnimals,
                numBikes = payload.numBikes,
                firstClass = payload.firstClass,
                discountCard = payload.discountCard,
                existingTicket = payload.existingTicket?.let {
                    ExistingTicket(
                        it.ticket,
                        it.ticketID,
                        it.areaNumber
                    )
                },
                commonOptions = payload.commonOptions?.map {
                    CommonOption(
                        it.key,
                        it.value
                    )
                },
            )
        }


    }

    /**
     * Nested ticket record with its own JSON round trip, matching the outer class's
     * null-on-failure decoding.
     */
    @Serializable
    data class ExistingTicket(
        val ticket: String,
        val ticketID: String,
        val areaNumber: String,
    ) {
        fun toJson(): String {
            return json.encodeToString(serializer(), this)
        }

        companion object {
            fun fromJson(str: String): ExistingTicket? {
                return kotlin.runCatching {
                    json.decodeFromString(serializer(), str)
                }.getOrNull()
            }
        }
    }

    internal fun toStopInfo(): Event.StopInfo {
        return Event.StopInfo(
            omc = kotlin.runCatching { commonOptions?.firstOrNull { it.key == "stop_omc" }?.value?.toInt() }.getOrNull()
                ?: 0,
            nets = commonOptions?.firstOrNull { it.key == "stop_nets" }
                ?.value
                ?.let {
                    jsonNonstrict.decodeFromString(
                        ListSerializer(Event.StopInfo.Net.serializer()),
                        it
                    )
                },
            origin = stop.name,
            globalId = stop.globalId,
            coord = stop.wgs84
        )
    }

    internal fun toCheckInPayload(baseCommonOptions: List<net.belteria.cibo.http.models.CommonOption>): CheckIn.Payload {
        return CheckIn.Payload(
            numAdults = numAdults,
            numChildren = numChildren,
            numAnimals = numAnimals,
            numBikes = numBikes,
            stop = stop.name,
            stopId = stop.globalId,
            coord = if (stop.lon != null && stop.lat != null) listOf(
                Coordinate(
                    stop.lat!!,
                    stop.lon!!
                )
            )
            else emptyList(),
            firstClass = firstClass,
            discountCard = discountCard,
            existingTicket = existingTicket?.let {
                CheckIn.Payload.ExistingTicket(
                    it.ticket,
                    it.ticketID,
                    it.areaNumber
                )
            },
            commonOptions = baseCommonOptions + (commonOptions?.map {
                net.belteria.cibo.http.models.CommonOption(
                    it.key,
                    it.value
                )
            } ?: emptyList())
        )
    }
}
