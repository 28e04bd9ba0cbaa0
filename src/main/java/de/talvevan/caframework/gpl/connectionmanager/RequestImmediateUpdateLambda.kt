/*
 * Background mode is cleared before the interval is read, so the final scheduling uses the
 * non-background default; the next-update time is cleared in between.
 */
package de.talvevan.caframework.gpl.connectionmanager

internal suspend fun requestImmediateUpdate(updateHandler: CAConnectionManagerUpdateHandler) {
    updateHandler.mBackgroundMode = false
    updateHandler.requestUpdateImmediately()
    updateHandler.timeOfNextUpdate = null
    updateHandler.requestUpdate(updateHandler.defaultUpdateIntervalForCurrentMode.toLong())
}
