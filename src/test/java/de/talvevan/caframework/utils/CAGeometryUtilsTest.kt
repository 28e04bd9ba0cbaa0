/*
 * Checks that zoneContainsLocation accepts a fix with 60 m accuracy at the square's centre and
 * refuses one well outside the square.
 */
package de.talvevan.caframework.utils

import android.location.Location
import com.google.gson.Gson
import de.talvevan.caframework.gpl.sensormanager.CAZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CAGeometryUtilsTest {

    /** The square lat 52.0..52.1, lng 13.0..13.1: about 6.5 km from its centre to a corner. */
    @Test
    fun inaccurateFixIsInsideOnlyWithinItsAccuracyOfTheZone() {
        val zone = Gson().fromJson("""{"outline":"_gk|H_ajnA?_pR_pR??~oR"}""", CAZone::class.java)
        fun inside(lat: Double) = CAGeometryUtils.zoneContainsLocation(zone,
            Location("").apply { latitude = lat; longitude = 13.05; accuracy = 60f })
        // 52.3 lies 0.2 degrees of latitude, about 22 km, north of the square's edge. That is far
        // beyond the 60 m accuracy, so the fix counts as outside.
        assertEquals(listOf(true, false), listOf(inside(52.05), inside(52.3)))
    }
}
