/*
 * Decodes a tile's stop file into Info objects with a BinaryReader, reading each field strictly in
 * file order. Every count is read just before the items it counts, so one field read with the
 * wrong width shifts every stop after it.
 */
package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.TileProvider
import net.belteria.tracking.util.BinaryReader

/**
 * Reads the stops of a tile: an int count, then per stop the strings id, parentId, name and parentName,
 * a short level, an int omc, a transfer-station flag byte (1 = yes), a short count of nets (each a name
 * string and a short count of zone strings), and a short count of coordinates as int pairs scaled by 100
 * (one point, a line, or a closed area).
 */
class Parser(fileName: String, context: Context) : TileProvider.Parser<Info>(fileName, context) {

    override fun parseBytes(byteArray: ByteArray): List<Info> {
        val reader = BinaryReader(byteArray)
        // A count of 0 gives the empty range 1..0, so an empty tile yields an empty list.
        return (1..reader.int).map {
            // Kotlin evaluates named arguments in the order they are written, not in the
            // constructor's order, so isTransferStation is read before nets as the file requires;
            // reordering these lines changes the decoding.
            Info(
                id = reader.variableLengthString,
                parentId = reader.variableLengthString,
                name = reader.variableLengthString,
                parentName = reader.variableLengthString,
                level = reader.short,
                omc = reader.int,
                isTransferStation = reader.byte == 1.toByte(),
                nets = (1..reader.short).map {
                    Event.StopInfo.Net(reader.variableLengthString, (1..reader.short).map { reader.variableLengthString })
                },
                geometry = Geometry.fromCoords((1..reader.short).map {
                    // Coordinates are stored in hundredths, so 827 reads back as 8.27; the first
                    // int read becomes the first coordinate.
                    Coordinate2d(reader.int / 100.0, reader.int / 100.0)
                }),
            )
        }
    }
}
