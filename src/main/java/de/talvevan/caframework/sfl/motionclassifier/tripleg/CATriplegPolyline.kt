/*
 * Turns tripleg coordinates into one compact ASCII string. Each coordinate is scaled to an integer
 * and written as its difference from the previous point, in variable-length 5-bit chunks.
 */
package de.talvevan.caframework.sfl.motionclassifier.tripleg

import kotlin.math.roundToLong

/**
 * Encodes the coordinates in the Encoded Polyline format (latitude, longitude, 5 decimals, each
 * value as the difference to the previous point), the format CAPolylineDecoder reads.
 */
internal fun encode(coordinates: List<CATriplegCoordinate>): String {
    val result = StringBuilder()
    var lastLat = 0L
    var lastLng = 0L
    for (coordinate in coordinates) {
        // Example: 52.123456 × 1e5 rounds to 5212346, so precision past 5 decimals is lost.
        val lat = (coordinate.latitude * 1e5).roundToLong()
        val lng = (coordinate.longitude * 1e5).roundToLong()
        // The first point is written relative to 0, the start values of lastLat and lastLng.
        encodeValue(lat - lastLat, result)
        encodeValue(lng - lastLng, result)
        lastLat = lat
        lastLng = lng
    }
    return result.toString()
}

private fun encodeValue(value: Long, result: StringBuilder) {
    // Shifting left and inverting negatives puts the sign in the lowest bit. For example, 1
    // becomes 2 and -1 becomes 1.
    var rest = if (value < 0) (value shl 1).inv() else value shl 1
    // Every chunk but the last gets bit 0x20 as a "more follows" flag. Adding 63 keeps each
    // character printable.
    while (rest >= 0x20) {
        result.append(((0x20 or (rest and 0x1f).toInt()) + 63).toChar())
        rest = rest shr 5
    }
    result.append((rest + 63).toInt().toChar())
}
