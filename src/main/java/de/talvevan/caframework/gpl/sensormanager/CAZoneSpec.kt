/*
 * Holds a zone's encoded outline and exclusion zones as strings that Gson fills from the
 * serialized keys; each stays null when its key is absent. The outlineAsLatLng property decodes
 * the outline through CAPolylineDecoder on every access.
 */
package de.talvevan.caframework.gpl.sensormanager

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class CAZoneSpec : Serializable {
    @SerializedName("exclusionZones")
    private val mExclusionZones: List<String>? = null
    @SerializedName("outline")
    private val mOutline: String? = null
    val exclusionZonesDecoded: List<String>?
        get() = mExclusionZones
    val outline: String?
        get() = mOutline
    val outlineAsLatLng: List<LatLng>
        get() = CAPolylineDecoder.decode(outline)
    private val serialVersionUID = 6497605347954520651L
}
