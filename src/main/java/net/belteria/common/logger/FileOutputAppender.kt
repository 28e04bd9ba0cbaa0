/*
 * Appends one line per message to a file: the time, the level in capitals, the tag and the text.
 */
package net.belteria.common.logger

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Appends each log line, with its time, to [file]. */
class FileOutputAppender(private val file: File) : Appender {
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun path(): String? = file.absolutePath

    /**
     * Guards the shared SimpleDateFormat, which is not thread-safe, and keeps concurrent lines
     * whole.
     */
    @Synchronized
    override fun append(level: Level, tag: String, message: String) {
        file.appendText("${format.format(Date())} ${level.name.uppercase()} $tag: $message\n")
    }
}
