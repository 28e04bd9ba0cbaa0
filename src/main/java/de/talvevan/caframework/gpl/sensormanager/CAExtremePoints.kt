/*
 * Carries the four outer coordinates as nullable doubles. Gson sets them by reflection from the
 * keys named in @SerializedName, and a key missing from the JSON leaves its field null.
 */
package de.talvevan.caframework.gpl.sensormanager

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The outermost coordinates of a zone, as the schedule data gives them; null when absent.
 */
class CAExtremePoints : Serializable {
    @SerializedName("east")
    val east: Double? = null
    @SerializedName("west")
    val west: Double? = null
    @SerializedName("north")
    val north: Double? = null
    @SerializedName("south")
    val south: Double? = null
}
