/*
 * Keeps trip tracking alive as a foreground service. onStartCommand first posts the started
 * notification through startForeground. When Cache holds a current trip, it then replaces that
 * notification, under the same id, with the checked-in one. Each notification gets a fresh builder
 * from builder(). Calling the companion's start again redraws the current state.
 */
package net.belteria.cibo.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import de.quaralix.mova.R
import net.belteria.cibo.Cache
import net.belteria.cibo.ControllerFactory

/**
 * The foreground service that runs while a check-in is under way or the user is checked in, so that the trip
 * is followed. It shows the notifications of the factory's [ServiceNotificationBuilder]: "started" at first,
 * "checked in" once there is a current trip.
 */
class TripService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a builder from ControllerFactory there is nothing to show, so the service stops
        // itself and asks not to be restarted.
        val notificationBuilder = ControllerFactory.serviceNotificationBuilder
        if (notificationBuilder == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, notificationBuilder.buildServiceStartedNotification(this, builder()))
        Cache.currentTrip?.let {
            getSystemService(NotificationManager::class.java)!!.notify(
                NOTIFICATION_ID,
                notificationBuilder.buildUserCheckedInNotification(this, it.checkInData, it.ticket, builder())
            )
        }
        // START_STICKY has the system recreate the service after it is killed; the next call
        // rebuilds the notification from Cache.
        return START_STICKY
    }

    private fun builder(): Notification.Builder {
        // Before Android O there are no channels. From O on, the channel is created on every call,
        // which changes nothing when it already exists with the same values; low importance shows
        // it without sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Notification.Builder(this)
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.cibo_trip_channel), NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID)
    }

    internal companion object {
        private const val NOTIFICATION_ID = 4711
        private const val CHANNEL_ID = "net.belteria.cibo.trip"

        /** Starts the service, or has it show the current state again. */
        fun start(context: Context) {
            val intent = Intent(context, TripService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TripService::class.java))
        }
    }
}
