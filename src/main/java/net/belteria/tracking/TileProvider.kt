/*
 * Keeps a spatial index of tiled data partly in memory. The root node table is parsed lazily on
 * first use. loadUnloadTiles then walks the nodes, reading leaf tables and tile contents through
 * the Parser for tiles near a position and dropping the ones farther away. The Parser reads the
 * whole file once and slices it by the offsets stored in its tables.
 */
package net.belteria.tracking

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.tracking.util.BinaryReader

/**
 * A provider over a tiled data file: a root holds nodes, each node its leafs, each leaf the infos of its tile.
 * Only the tiles around the last position are held in memory.
 *
 * File layout (little-endian, coordinates as ints scaled by 100): an int node count, then per node its
 * bounds (int minX, minY, maxX, maxY) and the int offset and length of its leaf table. A leaf table is an
 * int leaf count, then per leaf its bounds and the int offset and length of its tile, the bytes the
 * [Parser] reads into infos. Offsets count from the start of the file.
 */
abstract class TileProvider<T>(listeners: List<Provider.Listener>, val parser: Parser<T>) :
    ListenerProvider(listeners) {

    abstract val logTag: String

    /**
     * Null when the file cannot be read; parsed on first access only.
     */
    val root: Root<T>? by lazy { parser.parseRoot() }

    /**
     * Loads the tiles within [RADIUS] of [coord] and releases the others.
     */
    fun loadUnloadTiles(coord: Coordinate2d) {
        root?.nodes?.forEach { node ->
            if (node.isNear(coord)) {
                // Leaf tables are read on demand; then only the near leaves get their infos, and
                // far ones lose theirs.
                if (node.leafs == null) parser.fillNodeLeafs(node)
                node.leafs?.forEach { leaf ->
                    if (!leaf.isNear(coord)) leaf.infos = null
                    else if (leaf.infos == null) parser.fillLeafInfos(leaf)
                }
            } else {
                // A far node drops its whole leaf list, and with it every leaf's infos.
                node.leafs = null
            }
        }
    }

    open class Tile(val min: Coordinate2d, val max: Coordinate2d, val offset: Int, val length: Int) {
        /**
         * Tests against the bounds widened by RADIUS on each side, a square rather than a circle:
         * with maxX 5000, x 5800 is near and x 6200 is not.
         */
        fun isNear(coord: Coordinate2d) =
            coord.x >= min.x - RADIUS && coord.x <= max.x + RADIUS &&
                coord.y >= min.y - RADIUS && coord.y <= max.y + RADIUS
    }

    class Root<T>(val nodes: List<Node<T>>?)

    class Node<T>(min: Coordinate2d, max: Coordinate2d, offset: Int, length: Int) : Tile(min, max, offset, length) {
        var leafs: List<Leaf<T>>? = null
    }

    class Leaf<T>(min: Coordinate2d, max: Coordinate2d, offset: Int, length: Int) : Tile(min, max, offset, length) {
        var infos: List<T>? = null
    }

    abstract class Parser<T> protected constructor(private val fileName: String, private val context: Context) {
        private val logger = Logging.logger("TileProvider.Parser")
        /**
         * Read once and kept for the parser's life; a failed read logs once and makes every later
         * fill call a no-op.
         */
        private val bytes by lazy {
            context.resourcesManager.readFile(fileName).also {
                if (it == null) logger.error { "Could not read $fileName" }
            }
        }

        /** The infos of one tile. */
        abstract fun parseBytes(byteArray: ByteArray): List<T>

        fun parseRoot(): Root<T>? {
            val bytes = bytes ?: return null
            return Root(readTiles(bytes, 0) { min, max, offset, length -> Node(min, max, offset, length) })
        }

        fun fillNodeLeafs(node: Node<T>) {
            val bytes = bytes ?: return
            node.leafs = readTiles(bytes, node.offset) { min, max, offset, length -> Leaf(min, max, offset, length) }
        }

        fun fillLeafInfos(leaf: Leaf<T>) {
            val bytes = bytes ?: return
            // Copies exactly the tile's bytes; an offset or length beyond the file makes
            // copyOfRange throw.
            leaf.infos = parseBytes(bytes.copyOfRange(leaf.offset, leaf.offset + leaf.length))
        }

        private fun <N> readTiles(bytes: ByteArray, offset: Int, create: (Coordinate2d, Coordinate2d, Int, Int) -> N): List<N> {
            val reader = BinaryReader(bytes.copyOfRange(offset, bytes.size))
            // A count of zero or less yields an empty list, since the range is then empty.
            return (1..reader.getInt()).map {
                // Arguments are evaluated left to right, so the reads follow the file order minX,
                // minY, maxX, maxY, offset, length; an int of 150000 becomes 1500.0.
                val min = Coordinate2d(reader.getInt() / 100.0, reader.getInt() / 100.0)
                val max = Coordinate2d(reader.getInt() / 100.0, reader.getInt() / 100.0)
                create(min, max, reader.getInt(), reader.getInt())
            }
        }
    }

    companion object {
        /** How far around a tile (MRCV metres) a position keeps it loaded. */
        const val RADIUS = 1000.0
    }
}
