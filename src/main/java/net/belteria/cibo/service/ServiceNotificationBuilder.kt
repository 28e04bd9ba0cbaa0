/*
 * Lets an implementation shape TripService's notifications; TripService passes a fresh builder for
 * each call, tied to its channel on Android O and later.
 */
package net.belteria.cibo.service

import android.app.Notification
import android.content.Context
import net.belteria.cibo.CheckInData
import net.belteria.cibo.Ticket

/**
 * Builds the notifications of [TripService] from the builders it hands over: one when the service has started,
 * one once the user is checked in.
 */
interface ServiceNotificationBuilder {
    fun buildServiceStartedNotification(context: Context, builder: Notification.Builder): Notification

    fun buildUserCheckedInNotification(context: Context, checkInData: CheckInData, ticket: Ticket, builder: Notification.Builder): Notification
}
