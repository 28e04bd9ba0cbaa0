/*
 * Converts the location once, then decodes every zone's outline and exclusion strings into new
 * polygons on each call. An empty zone list gives false, and null exclusions count as none.
 */
package de.talvevan.caframework.gpl.sensormanager

import com.google.android.gms.maps.model.LatLng

object CALocationUtils {

    /**
     * True when the point lies inside the outline of a zone and outside all of that zone's
     * exclusion zones.
     */
    fun isHit(zones: List<CAZoneSpec>, point: LatLng): Boolean {
        val p = Point(point)
        return zones.any { zone ->
            Polygon.Builder(zone.outline).build().isInside(p) &&
                zone.exclusionZonesDecoded.orEmpty().none { Polygon.Builder(it).build().isInside(p) }
        }
    }
}
