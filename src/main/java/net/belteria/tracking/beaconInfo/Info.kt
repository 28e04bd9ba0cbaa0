/*
 * Adds a factory to BeaconInfo's companion that unpacks a sender id of the form
 * sender/uuid:major:minor, together with location data, into a BeaconInfo, or logs an error and
 * returns null when the id is empty.
 */
package net.belteria.tracking.beaconInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging
import net.belteria.tracking.Event

fun Event.BeaconInfo.Companion.create(senderId: String, globalId: String, coord: Coordinate2d, level: Int, elevation: Int): Event.BeaconInfo? {
    if (senderId.isEmpty()) {
        Logging.logger("Beacon.Info").error { "Can not create Info. senderId is empty! (globalId: $globalId, coord: $coord)" }
        return null
    }

    val split = senderId.split("/")
    val sender = split[0]
    val uuid = split[1].split(":")
    val uuidstr = uuid[0]
    // Major and minor are hex text, so "1A" becomes 26; text that is not hex becomes 0.
    val major = uuid[1].toIntOrNull(16) ?: 0
    val minor = uuid[2].toIntOrNull(16) ?: 0

    return Event.BeaconInfo(
        sender,
        uuidstr.uppercase(),
        major,
        minor,
        globalId,
        level,
        elevation,
        coord,
    )
}
