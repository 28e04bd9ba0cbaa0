/*
 * Creates the log directory if it is missing, and truncates the file so that each call starts it
 * empty. It then registers a file appender for the file with the logger Configuration and returns
 * that appender.
 */
package net.belteria.tracking.util

import net.belteria.common.logger.Configuration
import net.belteria.common.logger.FileOutputAppender
import net.belteria.common.util.Context
import java.io.File

/**
 * Starts a new log file, logs/tracking.log in the app's files, that every logger writes to.
 */
fun initLogger(context: Context): FileOutputAppender {
    val file = File(context.android.filesDir, "logs/tracking.log")
    file.parentFile?.mkdirs()
    file.writeText("")
    return FileOutputAppender(file).also { Configuration.addAppender(it) }
}
