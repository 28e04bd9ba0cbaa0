/*
 * Turns an encoded polyline into points. Each point is two variable-length signed deltas, latitude
 * then longitude, which are added to running integer sums and divided by 1e5.
 */
package de.talvevan.caframework.gpl.sensormanager

import com.google.android.gms.maps.model.LatLng

/**
 * Decodes zone outlines given in the encoded polyline format (5 decimal places). A null or empty
 * outline gives an empty list.
 */
object CAPolylineDecoder {

    fun decode(encoded: String?): List<LatLng> = decodePolyline(encoded).map { it.latLng }

    fun decodePolyline(encoded: String?): List<Point> {
        val points = mutableListOf<Point>()
        if (encoded == null) return points
        var index = 0
        var lat = 0
        var lng = 0
        while (index < encoded.length) {
            val deltas = IntArray(2)
            for (i in 0..1) {
                var shift = 0
                var result = 0
                var b: Int
                do {
                    // Each character carries five bits after 63 is subtracted. A value of 0x20 or
                    // more means another chunk follows, with the lower bits coming first.
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20)
                // The sign is zigzag-encoded: result 2 gives +1, 1 gives -1 and 3 gives -2. So
                // "AA" decodes to one point (0.00001, 0.00001), while "A" alone runs past the end
                // and throws StringIndexOutOfBoundsException.
                deltas[i] = if ((result and 1) != 0) (result shr 1).inv() else result shr 1
            }
            lat += deltas[0]
            lng += deltas[1]
            points.add(Point(lat / 1e5, lng / 1e5))
        }
        return points
    }
}
