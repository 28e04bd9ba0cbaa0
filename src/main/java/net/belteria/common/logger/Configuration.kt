/*
 * Writers swap in a new list under the lock, and @Volatile lets loggers read the latest list
 * without it; a duplicate appender is skipped.
 */
package net.belteria.common.logger

/**
 * The appenders every logger writes to.
 */
object Configuration {
    @Volatile
    internal var appenders: List<Appender> = emptyList()
        private set

    @Synchronized
    fun addAppender(appender: Appender) {
        if (appender !in appenders) appenders = appenders + appender
    }

    @Synchronized
    fun removeAppender(appender: Appender) {
        appenders = appenders - appender
    }
}
