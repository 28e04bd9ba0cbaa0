package net.belteria.tracking.linkInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon
import net.belteria.common.util.Context
import net.belteria.tracking.TileProvider
import net.belteria.tracking.util.BinaryReader

/**
 * Reads link geometries from a tile: a count of entries, each with an
 * area flag byte, a short coordinate count and int coordinate pairs scaled by 100.
 */
class Parser(fileName: String, context: Context) :
    TileProvider.Parser<Info>(fileName, context) {

    override fun parseBytes(byteArray: ByteArray): List<Info> {
        val reader = BinaryReader(byteArray)
        val patternCount = reader.getInt()

        val closedList = mutableListOf<Polygon>()
        val openList = mutableListOf<Polygon>()

        // A count of zero or less gives an empty range, so no entries are read.
        for (patternIndex in 1..patternCount) {
            val isClosed = isArea(reader)
            val componentCount = numCoords(reader)
            val coordList = mutableListOf<Coordinate2d>()
            for (componentIndex in 1..componentCount) {
                // Coordinates are stored as ints scaled by 100, so 1234567 becomes 12345.67.
                val x = reader.getInt() / 100.0
                val y = reader.getInt() / 100.0
                coordList.add(Coordinate2d(x, y))
            }

            val polygon = Polygon(coordList)

            if (isClosed) {
                closedList.add(polygon)
            } else {
                openList.add(polygon)
            }
        }

        if (closedList.isEmpty() && openList.isEmpty())
            return listOf()

        // All geometries of the tile go into a single Info. A tile with no entries yields an empty
        // list instead of an Info holding two empty lists.
        return listOf(Info(closedList, openList))
    }

    // a flag byte of 0 marks an area
    private fun isArea(reader: BinaryReader) = reader.getByte() == 0.toByte()

    private fun numCoords(reader: BinaryReader) = reader.getShort().toInt()
}
