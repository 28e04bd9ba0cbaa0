/*
 * Wraps the Android context with a resources manager that reads bundled assets.
 */
package net.belteria.common.util

/**
 * The library's context: the Android context and the app's files.
 */
class Context(val android: android.content.Context) {
    val resourcesManager = ResourcesManager(android)

    class ResourcesManager(private val android: android.content.Context) {
        /** The bytes of the asset [name], or null when the app ships no such file. */
        fun readFile(name: String): ByteArray? =
            try {
                // Reads the whole asset into memory and closes the stream; any IOException, a
                // missing file included, yields null.
                android.assets.open(name).use { it.readBytes() }
            } catch (e: java.io.IOException) {
                null
            }
    }
}
