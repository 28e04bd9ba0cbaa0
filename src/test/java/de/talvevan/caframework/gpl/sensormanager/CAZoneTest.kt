/*
 * Checks CAPolylineDecoder against three expected points, and checks CAZone's accept or refuse
 * decision for points in its outline, in its notch, in an exclusion zone and outside it.
 */
package de.talvevan.caframework.gpl.sensormanager

import android.location.Location
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CAZoneTest {

    @Test
    fun decodesEncodedPolyline() {
        val points = CAPolylineDecoder.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        assertEquals(listOf(38.5 to -120.2, 40.7 to -120.95, 43.252 to -126.453),
            points.map { it.latitude to it.longitude })
    }

    /** A U-shaped outline (notch at lat 1..3, lng 1..2) with an exclusion square around (2, 0.5). */
    @Test
    fun locationIsValidInsideOutlineAndOutsideExclusionZones() {
        val zone = Gson().fromJson(
            """{"outline":"???_}hQ_}hQ??~hbE~reK??~hbE_seK??~hbE","exclusionZones":["_q~I_af@?_etB_cmA??~dtB"]}""",
            CAZone::class.java
        )
        fun valid(lat: Double, lng: Double) =
            zone.isValidForLocation(Location("").apply { latitude = lat; longitude = lng })
        // (2.0, 1.5) lies in the notch and (2.0, 0.5) in the exclusion square, so both are
        // refused, although (2.0, 2.5) at the same latitude is accepted.
        assertEquals(
            listOf(true, true, false, false, false),
            listOf(valid(0.5, 1.5), valid(2.0, 2.5), valid(2.0, 1.5), valid(2.0, 0.5), valid(4.0, 4.0))
        )
    }
}
