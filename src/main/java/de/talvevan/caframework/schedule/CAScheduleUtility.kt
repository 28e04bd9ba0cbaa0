/*
 * Turns an iCalendar string into concrete occurrences and answers time queries against them.
 * getEvents removes lines containing RRULE:DTSTART:, parses the rest with Biweekly and uses only
 * the first VEVENT of the first calendar. It expands that event through eventsFromRecurrenceRule
 * when a rule is present, and otherwise returns the single start/end pair. Every public query
 * reparses the string, because nothing is cached between calls.
 */
package de.talvevan.caframework.schedule

import biweekly.Biweekly
import biweekly.property.RecurrenceRule
import biweekly.util.Frequency
import java.io.BufferedReader
import java.io.IOException
import java.io.StringReader
import java.util.Calendar
import java.util.Date

object CAScheduleUtility {

    /**
     * Names the Calendar field that one recurrence step advances; the when covers every Frequency
     * constant, so it needs no else branch.
     */
    private fun calendarUnitFromFrequency(frequency: Frequency): Int {
        return when (frequency) {
            Frequency.SECONDLY -> Calendar.SECOND
            Frequency.MINUTELY -> Calendar.MINUTE
            Frequency.HOURLY -> Calendar.HOUR_OF_DAY
            Frequency.DAILY -> Calendar.DAY_OF_MONTH
            Frequency.WEEKLY -> Calendar.WEEK_OF_MONTH
            Frequency.MONTHLY -> Calendar.MONTH
            Frequency.YEARLY -> Calendar.YEAR
        }
    }

    /**
     * Steps a cursor from the first start while it is before UNTIL. Each occurrence keeps the
     * original duration, and it is kept only when its weekday matches BYDAY (or BYDAY is empty)
     * and its end lies strictly before UNTIL. Example: DTSTART Monday 10:00, DTEND 11:00,
     * FREQ=DAILY, BYDAY=MO,WE, UNTIL next Monday 00:00 visits seven days and yields Monday and
     * Wednesday 10:00-11:00.
     */
    private fun eventsFromRecurrenceRule(initialEventStart: Date, initialEventEnd: Date, recurrenceRule: RecurrenceRule): List<CAScheduleEvent> {
        val list = mutableListOf<CAScheduleEvent>()
        val frequency = recurrenceRule.value.frequency
        // A rule without INTERVAL steps by one unit, as RFC 5545 defines.
        val interval = recurrenceRule.value.interval ?: 1
        val until = recurrenceRule.value.until
        val untilMillis = until.time
        val byDay = recurrenceRule.value.byDay
        // get calendar for initial start
        val currentCalendar = Calendar.getInstance()
        currentCalendar.time = initialEventStart
        // get event duration in seconds
        val eventDurationSeconds = (initialEventEnd.time - initialEventStart.time) / 1000

        while (currentCalendar.timeInMillis < untilMillis) {

            // Calendar.getTime returns a new Date, so later add calls on the cursor leave stored
            // starts unchanged.
            val eventStart = currentCalendar.time

            val eventStartCalendar = Calendar.getInstance()
            eventStartCalendar.time = currentCalendar.time
            eventStartCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR))
            eventStartCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH))
            eventStartCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.get(Calendar.DAY_OF_MONTH))
            eventStartCalendar.add(Calendar.SECOND, eventDurationSeconds.toInt())

            val eventEnd = eventStartCalendar.time

            val correspondingDay =
                    byDay.firstOrNull { day ->
                        day.day.calendarConstant == currentCalendar.get(Calendar.DAY_OF_WEEK)
                    }
            // BYDAY only drops steps and never adds days, so with WEEKLY from a Monday a WE entry
            // is never reached.
            if (byDay.isEmpty() || correspondingDay != null) {
                // if event ends before the end of the recurrence -> add it to list of events
                if (eventEnd.before(until)) {
                    list.add(CAScheduleEvent(eventStart, eventEnd))
                }
            }
            currentCalendar.add(calendarUnitFromFrequency(frequency), interval)
        }
        return list
    }

    /**
     * Copies the text line by line, skipping lines that contain RRULE:DTSTART:, and ends each kept
     * line with a newline. On an IOException it returns the reader it was given.
     */
    private fun removeRRule(sr: StringReader): StringReader {
        val sb = StringBuilder()
        try {
            BufferedReader(sr).use { br ->
                var line: String?
                while (true) {
                    line = br.readLine()
                    if (line == null)
                        break
                    if (!line.contains("RRULE:DTSTART:"))
                        sb.append(
                                """
                            $line
                            
                            """.trimIndent()
                        )
                }
            }
        } catch (e: IOException) {
            return sr
        }

        return StringReader(sb.toString())
    }

    /**
     * Both bounds are exclusive, so a date equal to the start or the end is not inside.
     */
    fun eventContainsDate(event: CAScheduleEvent, date: Date): Boolean = date.after(event.start) && date.before(event.end)

    fun eventsInFuture(schedule: String, date: Date): List<CAScheduleEvent> {
        return getEvents(schedule).filter { it.start.after(date) }
    }

    fun getEvents(schedule: String): List<CAScheduleEvent> {
        val sr: StringReader = removeRRule(StringReader(schedule))
        val scheduleString: String = sr.readText()
        val ical = Biweekly.parse(scheduleString).first()
        val events = ical.events
        if (events.isNotEmpty()) {
            val firstEvent = events.first()
            val recurrenceRule = firstEvent.recurrenceRule
            val initialEventStart: Date = firstEvent.dateStart.value
            val initialEventEnd: Date = firstEvent.dateEnd.value
            if (recurrenceRule != null) {
                return eventsFromRecurrenceRule(initialEventStart, initialEventEnd, recurrenceRule)
            } else {
                return listOf(
                        CAScheduleEvent(
                                initialEventStart,
                                initialEventEnd
                        )
                )
            }
        }
        return emptyList()
    }

    /**
     * A rule whose expansion yields a single occurrence counts as not repeating.
     */
    fun isRepeatingSchedule(schedule: String): Boolean = getEvents(schedule).size > 1

    fun nextEvent(schedule: String, date: Date): CAScheduleEvent? {
        // Returns the first match in the order the recurrence was stepped through. An event that
        // starts exactly at date passes neither test.
        return getEvents(schedule).firstOrNull { eventContainsDate(it, date) || it.start.after(date) }
    }

    fun nextEvents(schedule: String, date: Date): List<CAScheduleEvent> {
        val events = getEvents(schedule)
        return events.filter { eventContainsDate(it, date) || it.start.after(date) }
    }

    fun scheduleContainsDate(schedule: String, date: Date): Boolean = getEvents(schedule).any { date.after(it.start) && date.before(it.end) }
}
