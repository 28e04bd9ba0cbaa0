/*
 * Reads a binary beacon table from a resource file into a list of BeaconInfo events. The file
 * opens with an int record count, and each record is read in this fixed order through one
 * BinaryReader: two variable-length strings, two shorts, two ints.
 */
package net.belteria.tracking.beaconInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.util.BinaryReader

internal object Parser {
    private val logger = Logging.logger("Beacon.Parser")

    fun parseFile(file: String, context: Context): List<Event.BeaconInfo> {
        logger.trace { "Parsing $file" }
        val buffer = context.resourcesManager.readFile(file)
        // An unreadable file gives an empty list instead of an exception.
        if (buffer == null) {
            logger.error { "Could not read $file" }
            return emptyList()
        }

        val reader = BinaryReader(buffer)

        val size = reader.int
        logger.trace { "$size in file $file" }

        val output = mutableListOf<Event.BeaconInfo>()

        // A count of zero or less reads no records.
        for (i in 1..size) {
            val senderId = reader.variableLengthString
            val globalId = reader.variableLengthString
            val level = reader.short.toInt()
            val elevation = reader.short.toInt()
            // Coordinates are stored as ints scaled by 100, so 12345 becomes 123.45.
            val mrcvx = reader.int / 100.0
            val mrcvy = reader.int / 100.0

            val info = Event.BeaconInfo.create(
                senderId,
                globalId,
                Coordinate2d(mrcvx, mrcvy),
                level,
                elevation
            )

            // A rejected record is skipped, but its bytes were already read, so the next record
            // still starts at the right offset.
            if (info != null) {
                output.add(info)
            }
        }

        return output
    }
}
