/*
 * Declares what the framework needs from a foreground service manager: a counted start and stop
 * plus a forced stop, subscriber registration, the notification the service shows, and the check
 * for the notification permission.
 */
package de.talvevan.caframework.foregroundService

import android.app.Notification
import android.content.Context

import de.talvevan.caframework.CAStatus
import de.bellevia.talvevan.caframework.R

/**
 * The ForegroundServiceManager encapsulates the foreground service of the app, e.g. CAForegroundServiceManagerImpl.
 */
abstract class ForegroundServiceManager {
    /**
     * Marked internal, so only code in this module, such as ForegroundService.onCreate, can build
     * the notification.
     */
    internal abstract fun buildForegroundNotification(context: Context): Notification
    abstract fun startService(context: Context): CAStatus
    abstract fun stopService(context: Context): CAStatus
    abstract fun forceStopService(context: Context)
    abstract fun subscribe(foregroundServiceSubscriber: ForegroundServiceSubscriber)
    abstract fun isSubscribed(eventLocationSensor: ForegroundServiceSubscriber): Boolean
    abstract fun unsubscribe(foregroundServiceSubscriber: ForegroundServiceSubscriber)
    abstract fun updateNotification(context: Context)
    abstract fun hasNotificationsPermission(context: Context): Boolean
    /**
     * Called without arguments, this asks for the generic title and body resources and the
     * crowdsensing icon, with no literal strings and no big text.
     */
    abstract fun setupNotificationContent(
        context: Context,
        titleResource: Int? = R.string.generic_notification_title,
        title: String? = null,
        bodyResource: Int? = R.string.generic_notification_body,
        body: String? = null,
        icon: Int = R.drawable.ic_icon_crowdsensing,
        bigTextResource: Int? = null,
        bigText: String? = null,
    )
}
