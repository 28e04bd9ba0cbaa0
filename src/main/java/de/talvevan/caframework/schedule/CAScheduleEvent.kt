/*
 * Holds one schedule occurrence as a pair of start and end instants.
 */
package de.talvevan.caframework.schedule

import java.util.Date

data class CAScheduleEvent(val start: Date, val end: Date)
