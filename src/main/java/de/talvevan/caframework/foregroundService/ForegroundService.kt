/*
 * An Android service that puts itself in the foreground with a notification built by the
 * framework's foreground service manager, and lets that manager bind to it to reach this instance
 * directly. Subscribers are kept in a set; each is confirmed when added and told when it is
 * removed or the service is destroyed. Removing the app's task force-stops the service through the
 * manager and then ends the whole process.
 */
package de.talvevan.caframework.foregroundService

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder

import de.talvevan.caframework.CAManager
import de.talvevan.caframework.notifications.FOREGROUND_SERVICE_NOTIFICATION_ID

import timber.log.Timber

import kotlin.system.exitProcess

/**
 * Service that runs in the foreground and might provide data to subscribers.
 */
class ForegroundService : Service() {

    /**
     * Being a set, adding the same subscriber twice keeps only one entry.
     */
    var subscribers = mutableSetOf<ForegroundServiceSubscriber>()
    val startIds = mutableListOf<Int>()
    private val binder = ForegroundServiceBinder()

    override fun onCreate() {
        super.onCreate()
        Timber.d("Service created.")
        // The manager only builds the notification here; posting it happens through
        // startForeground below.
        val notification = CAManager.instance?.foregroundServiceManager?.buildForegroundNotification(baseContext)
        if (notification == null) {
            Timber.e("Could not start foreground service. Missing notification.")
        } else {
            startForegroundServiceWithNotification(notification)
        }
    }

    /**
     * Starts the service in the foreground, declaring the location service type on newer versions.
     */
    private fun startForegroundServiceWithNotification(notification: Notification) {
        // Strictly above TIRAMISU means API 34 and up, where the service type is passed; older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            this.startForeground(
                FOREGROUND_SERVICE_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            this.startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, notification)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Timber.d("Service bound.")
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        val unbound = super.onUnbind(intent)
        Timber.d("Service unbound: $unbound")
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again.
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("Service destroyed.")
        for (sub in subscribers) {
            sub.notifyServiceStopped(this)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("onStartCommand: $intent flags: $flags startId: $startId")
        // keep track of all started ids
        startIds.add(startId)
        // With START_NOT_STICKY, a service killed by the system is not recreated until something
        // starts it again.
        return START_NOT_STICKY
    }

    fun addSubscriber(foregroundServiceSubscriber: ForegroundServiceSubscriber) {
        Timber.d("Adding subscriber.")
        subscribers.add(foregroundServiceSubscriber)
        // Confirmation runs even when the subscriber was already in the set.
        foregroundServiceSubscriber.confirmSubscription(this)
    }

    fun removeSubscriber(foregroundServiceSubscriber: ForegroundServiceSubscriber) {
        subscribers.remove(foregroundServiceSubscriber)
        // onServiceStopped is called even if the subscriber was not in the set.
        foregroundServiceSubscriber.onServiceStopped(this)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Timber.d("Task removed: $rootIntent")
        CAManager.instance?.foregroundServiceManager?.forceStopService(baseContext)
        super.onTaskRemoved(rootIntent)
        // exitProcess(0) ends the process right after the forced stop, so nothing queued behind
        // this callback runs.
        exitProcess(0)
    }

    inner class ForegroundServiceBinder : Binder() {
        // Return this instance of ForegroundService so clients can call public methods
        val service: ForegroundService
            get() = this@ForegroundService
    }
}
