/*
 * Holds per-user send counters and a server-data flag, which default to zero and false.
 */
package de.talvevan.caframework.storage.user

data class CAUserStatistics(
    var crowdLocationFixesSentOut: Int = 0,
    var classificationEventsSentOut: Int = 0,
    var serverContainsUserData: Boolean = false
)
