/*
 * Raises two OkHttp loggers to FINE and gives each a FINE console handler, once per logger per
 * process.
 */
package de.talvevan.caframework.gpl.connectionmanager

import java.util.logging.ConsoleHandler
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Turns on OkHttp's own debug output (java.util.logging, level FINE, to the console) for its
 * HTTP/2 frames and for its task runner.
 */
object OkHttpDebugLogging {
    // Strong references: java.util.logging keeps its loggers only weakly.
    private val enabledLoggers = mutableSetOf<Logger>()

    fun enableHttp2() = enable("okhttp3.internal.http2.Http2")

    fun enableTaskRunner() = enable("okhttp3.internal.concurrent.TaskRunner")

    @Synchronized
    private fun enable(loggerName: String) {
        val logger = Logger.getLogger(loggerName)
        // add returns false for a logger that is already enabled, so a repeated call adds no
        // second handler and nothing is printed twice. @Synchronized makes the check and the add a
        // single step.
        if (enabledLoggers.add(logger)) {
            logger.level = Level.FINE
            logger.addHandler(ConsoleHandler().apply { level = Level.FINE })
        }
    }
}
