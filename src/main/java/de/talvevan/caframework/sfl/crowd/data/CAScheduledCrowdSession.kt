package de.talvevan.caframework.sfl.crowd.data

/**
 * A crowd session with the start and end (ms since the epoch) of its current or next schedule
 * event.
 */
data class CAScheduledCrowdSession(
    val caCrowdSession: CACrowdSession,
    val startTime: Long,
    val endTime: Long
)
