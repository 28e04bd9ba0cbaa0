package de.talvevan.caframework.gpl.sensormanager

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import timber.log.Timber

/** the whole geographical context */
class CAZone : CAZoneSpec() {

    /**
     * Gson fills this from the "extremePoints" key and leaves it null when the key is absent.
     */
    @SerializedName("extremePoints")
    private var mExtremePoints: CAExtremePoints? = null

    /**
     * Returns the decoded exclusion zones as polygons.
     *
     * @return list of polygons, or null if no exclusion zones are set
     */
    fun getExclusionZones(): List<Polygon>? {
        // Each decoded string becomes one polygon. Null input gives null, and an empty list gives
        // an empty list.
        val exclusionZonesDecoded = exclusionZonesDecoded

        val zonesList: MutableList<Polygon>?

        if (exclusionZonesDecoded != null) {
            zonesList = ArrayList(exclusionZonesDecoded.size)

            for (exclusionZone in exclusionZonesDecoded) {
                val poly = Polygon.Builder(exclusionZone).build()

                zonesList.add(poly)
            }
        } else {
            zonesList = null
        }

        return zonesList
    }

    val extremePoints: CAExtremePoints? get() = mExtremePoints

    /** Checks whether the location lies inside any of the exclusion zones. */
    fun isInsideExcludedZone(location: Location): Boolean {
        // Polygons are rebuilt on every call.
        val zones = getExclusionZones()

        // With no exclusion zones, no location is ever excluded.
        if (zones != null && zones.isNotEmpty()) {
            for (z in zones) {
                if (z.isInside(Point(LatLng(location.latitude, location.longitude))))
                    return true
            }
        }

        return false
    }

    /** Checks whether the location lies inside the zone outline. */
    fun isInsideZone(location: Location): Boolean {
        val polygonAreaPolyMaps = Polygon.Builder(outline).build()
        return polygonAreaPolyMaps.isInside(Point(LatLng(location.latitude, location.longitude)))
    }

    /** A location is valid if it is inside the zone and outside every exclusion zone. */
    fun isValidForLocation(location: Location): Boolean {
        // Short-circuit: the outline is not tested when the location lies in an exclusion zone.
        val isValid = !isInsideExcludedZone(location) && isInsideZone(location)

        // This log line evaluates both checks again.
        Timber.d("Zone validation: inExclZone ${isInsideExcludedZone(location)} isZone " +
                "${isInsideZone(location)}")

        return isValid
    }
}
