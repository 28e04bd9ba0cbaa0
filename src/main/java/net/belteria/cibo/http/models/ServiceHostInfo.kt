/*
 * Describes the JSON shape of a service host report for kotlinx.serialization, mapping its
 * PascalCase keys onto Kotlin properties. A decoded Response holds one TimeZone and a list of
 * Module entries.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object ServiceHostInfo {

    /**
     * Every property here and in the nested classes is non-null and has no default, so a missing
     * key or a JSON null makes decoding throw.
     */
    @Serializable
    data class Response(
        @SerialName("Environment")
        val environment: String,
        @SerialName("Modules")
        val modules: List<Module>,
        @SerialName("Server")
        val server: String,
        @SerialName("TimeZone")
        val timeZone: TimeZone,
        @SerialName("Version")
        val version: String
    ) {
        @Serializable
        data class Module(
            @SerialName("Name")
            val name: String,
            @SerialName("Protected")
            val `protected`: Boolean,
            @SerialName("Running")
            val running: Boolean,
            @SerialName("Version")
            val version: String
        )

        /**
         * UtcOffset must arrive as a JSON integer that fits in a Long.
         */
        @Serializable
        data class TimeZone(
            @SerialName("DaylightName")
            val daylightName: String,
            @SerialName("DaylightSavingTime")
            val daylightSavingTime: Boolean,
            @SerialName("Name")
            val name: String,
            @SerialName("UtcOffset")
            val utcOffset: Long
        )
    }
}
