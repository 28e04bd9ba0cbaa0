package com.torterio.cordova.cibolibmentz

import android.app.Notification
import android.content.Context
import net.belteria.cibo.CheckInData
import net.belteria.cibo.Ticket
import net.belteria.cibo.service.ServiceNotificationBuilder

/**
 * @param notificationTitle The title of the notifications
 * @param serviceStartNotificationText The text of the notification that is displayed when the service has started
 * @param userCheckedInNotificationText The text of the notification that is displayed when the user is checked in
 */
class NotificationBuilder
    (
    var notificationTitle: String,
    var serviceStartNotificationText: String,
    var userCheckedInNotificationText: String
) : ServiceNotificationBuilder {
    // The icon is looked up by name, so the host app must ship a drawable called
    // "notification_icon". getIdentifier returns 0 when there is none.
    override fun buildServiceStartedNotification(context: Context, builder: Notification.Builder): Notification =
        builder.setContentText(serviceStartNotificationText)
            .setContentTitle(notificationTitle)
            .setSmallIcon(context.resources.getIdentifier("notification_icon", "drawable", context.packageName))
            .build()

    // This uses the same title and icon as the service-started notification. Only the configured
    // check-in text differs.
    override fun buildUserCheckedInNotification(context: Context, checkInData: CheckInData, ticket: Ticket, builder: Notification.Builder): Notification =
        builder.setContentText(userCheckedInNotificationText)
            .setContentTitle(notificationTitle)
            .setSmallIcon(context.resources.getIdentifier("notification_icon", "drawable", context.packageName))
            .build()
}
