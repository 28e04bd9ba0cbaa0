/*
 * Maps the two levels to logcat priorities; because the when is exhaustive, a new Level must be
 * given a mapping.
 */
package net.belteria.common.logger

import android.util.Log

/** Writes to the Android log (logcat). */
object ConsoleOutputAppender : Appender {
    override fun append(level: Level, tag: String, message: String) {
        val priority = when (level) {
            Level.Trace -> Log.VERBOSE
            Level.Error -> Log.ERROR
        }
        Log.println(priority, tag, message)
    }
}
