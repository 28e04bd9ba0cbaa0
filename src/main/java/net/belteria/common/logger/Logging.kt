/*
 * Creates tagged loggers that write each message to every appender in Configuration; Logger, Level
 * and Appender complete the path.
 */
package net.belteria.common.logger

/**
 * Loggers by tag; what they write goes to the appenders of [Configuration].
 */
object Logging {
    fun logger(tag: String) = Logger(tag)
}

class Logger(private val tag: String) {
    fun trace(message: () -> String) = log(Level.Trace, message)
    fun error(message: () -> String) = log(Level.Error, message)

    private fun log(level: Level, message: () -> String) {
        val appenders = Configuration.appenders
        // The message lambda runs only when some appender exists, and then only once for all of
        // them.
        if (appenders.isEmpty()) return
        val text = message()
        appenders.forEach { it.append(level, tag, text) }
    }
}

enum class Level { Trace, Error }

interface Appender {
    fun append(level: Level, tag: String, message: String)
}
