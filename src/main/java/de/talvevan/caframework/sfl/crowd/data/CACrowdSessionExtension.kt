/*
 * Schedule and zone checks for a CACrowdSession: the two time checks pass the session schedule to
 * CAScheduleUtility, and the location check asks each zone.
 */
package de.talvevan.caframework.sfl.crowd.data

import android.location.Location

import de.talvevan.caframework.schedule.CAScheduleUtility

import java.util.Date

fun CACrowdSession.isInFutureRelativeTo(date: Date): Boolean = !CAScheduleUtility.eventsInFuture(schedule, date).isEmpty()
fun CACrowdSession.isRunning(): Boolean = CAScheduleUtility.scheduleContainsDate(schedule, Date())
/**
 * True as soon as one zone accepts the location; a null zone list gives false.
 */
fun CACrowdSession.isValidForLocation(location: Location): Boolean
        = zones?.any {
                          it.isValidForLocation(location)
                          } ?: false
