/*
 * Keeps one foreground service running for as long as any caller needs it, by counting
 * startService calls against stopService calls. The first start launches ForegroundService and
 * binds to it. The connection callback then stores the bound instance, hands over subscribers
 * queued while no service was bound, and finishes any stop that arrived before the binding did. A
 * normal stop tears the service down only once the count is back at zero and the connection
 * exists, while a forced stop drops the count outright. The notification text set up here is read
 * back by the service itself when it builds its foreground notification.
 */
package de.talvevan.caframework.foregroundService

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import de.talvevan.caframework.CAStatus
import de.bellevia.talvevan.caframework.R

import timber.log.Timber

class CAForegroundServiceManagerImpl : ForegroundServiceManager() {
    companion object {
        private const val CHANNEL_ID = "CA Notification Channel"
        private const val CHANNEL_NAME = "Foreground Service"
        /**
         * Posting under this ID again in updateNotification replaces the earlier notification
         * instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 211
    }

    /**
     * A text field that is null leaves its part out of the notification built in
     * buildForegroundNotification.
     */
    private var mNotificationTitle: String? = null
    private var mNotificationBody: String? = null
    private var mNotificationIcon = R.drawable.ic_icon_crowdsensing
    private var mNotificationBigText: String? = null
    /**
     * Set only from the binder in onServiceConnected; null means the service is not bound yet or
     * has disconnected, and subscribe queues while it is null.
     */
    private var mService: ForegroundService? = null
    /**
     * True between onServiceConnected and a teardown or disconnect; stopService tears the service
     * down only while this is set.
     */
    @Volatile private var serviceConnected = false
    /**
     * Number of startService calls not yet matched by stopService; for example, two starts and one
     * stop leave 1, and the service keeps running.
     */
    @Volatile private var serviceLockCount = 0
    /**
     * Holds the result of bindService, so unbindService is called only for a binding that was
     * actually made.
     */
    private var serviceBound = false
    /**
     * Subscribers registered before the service was bound; onServiceConnected adds them to the
     * service and then clears this list.
     */
    private val pendingSubscribers: MutableList<ForegroundServiceSubscriber> = ArrayList()
    /**
     * Guards serviceLockCount and the connect and teardown steps in startService, stopService and
     * the connection callbacks.
     */
    private val serviceLock = Any()

    init {
        Timber.i("Foreground service manager initialised.")
    }

    override fun setupNotificationContent(
        context: Context,
        titleResource: Int?,
        title: String?,
        bodyResource: Int?,
        body: String?,
        icon: Int,
        bigTextResource: Int?,
        bigText: String?,
    ) {
        // Resource IDs are applied first and literal strings afterwards, so when both
        // titleResource and title are given, the title string wins; a pair that is all null keeps
        // the earlier value.
        if (titleResource != null) {
            this.mNotificationTitle = context.getString(titleResource)
        }
        if (bodyResource != null) {
            this.mNotificationBody = context.getString(bodyResource)
        }
        if (title != null) {
            this.mNotificationTitle = title
        }
        if (body != null) {
            this.mNotificationBody = body
        }
        if (bigTextResource != null) {
            this.mNotificationBigText = context.getString(bigTextResource)
        }
        if (bigText != null) {
            this.mNotificationBigText = bigText
        }
        // The icon has no null option and is overwritten on every call.
        this.mNotificationIcon = icon
    }

    override fun startService(context: Context): CAStatus {
        var appContext = context.applicationContext
        // The check comes before the count changes, so a refused start leaves serviceLockCount
        // untouched and needs no matching stopService.
        if(!hasNotificationsPermission(appContext)) {
            Timber.e("Missing notifications permission.")
            return CAStatus.MISSING_NOTIFICATIONS_PERMISSION
        }
        synchronized(serviceLock) {
            Timber.v("Starting foreground service. serviceLockCount = $serviceLockCount")
            // Only the first of several overlapping starts launches and binds the service; later
            // ones just raise the count.
            if (serviceLockCount == 0) {
                val locationService = Intent(appContext, ForegroundService::class.java)
                // A service started this way must call startForeground promptly; ForegroundService
                // does this in its onCreate.
                ContextCompat.startForegroundService(appContext, locationService)
                serviceBound = appContext.bindService(locationService, connection, Context.BIND_AUTO_CREATE)
            }
            serviceLockCount++
        }
        return CAStatus.OK
    }

    override fun stopService(context: Context): CAStatus {
        synchronized(serviceLock) {
            Timber.v("Stopping foreground service. serviceLockCount = $serviceLockCount")
            // Extra stops are clamped at zero, so stopping more often than starting does not leave
            // a negative count that later starts would have to pay back.
            serviceLockCount--
            if (serviceLockCount < 0) {
                serviceLockCount = 0
            }
            // When the service is not connected yet, the teardown is skipped here and carried out
            // by onServiceConnected, which finds the count at zero.
            if( serviceConnected && serviceLockCount == 0 ) {
                if(serviceBound) {
                    context.applicationContext.unbindService(connection)
                    serviceBound = false
                }
                // The unbind above ends the bound side of the service; removing the foreground
                // state and calling stopSelf ends the started side.
                mService?.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                mService?.stopSelf()
                mService = null
                serviceConnected = false
            }
        }
        return CAStatus.OK
    }

    /**
     * Bypasses the reference count and resets it, so the next start starts and binds again.
     * Subscribers are told first, while mService is still set.
     */
    override fun forceStopService(context: Context) {
        Timber.d("Force stopping foreground service: $mService")
        // The subscribers getter returns a copy, so callbacks that unsubscribe during this loop do
        // not change the list being walked.
        mService?.let { service -> subscribers.forEach { it.onServiceStopped(service) } }
        if (serviceBound) {
            context.applicationContext.unbindService(connection)
        }
        mService?.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        mService?.stopSelf()
        mService = null
        serviceConnected = false
        serviceBound = false
        serviceLockCount = 0
    }

    override fun subscribe(foregroundServiceSubscriber: ForegroundServiceSubscriber) {
        // A subscriber queued here is not reported by isSubscribed until the connection adds it to
        // the service.
        if (mService == null) {
            Timber.e("Can't subscribe. Missing service connection.")
            pendingSubscribers.add(foregroundServiceSubscriber)
        } else {
            Timber.d("Subscribed.")
            mService?.addSubscriber(foregroundServiceSubscriber)
        }
    }

    override fun isSubscribed(eventLocationSensor: ForegroundServiceSubscriber): Boolean {
        return mService?.subscribers?.contains(eventLocationSensor) ?: false
    }

    override fun unsubscribe(foregroundServiceSubscriber: ForegroundServiceSubscriber) {
        if (mService == null) {
            Timber.e("Can't unsubscribe. Missing service connection.")
            // removeAll drops every queued entry equal to the subscriber, so one call undoes
            // repeated subscribe calls made before the connection.
            pendingSubscribers.removeAll { it == foregroundServiceSubscriber }
        }
        mService?.removeSubscriber(foregroundServiceSubscriber)
    }

    override fun updateNotification(context: Context) {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, buildForegroundNotification(context))
    }

    /**
     * Returns a copy of the service's set, or an empty list when no service is bound, so later
     * subscribe or unsubscribe calls do not affect callers iterating it.
     */
    val subscribers: List<ForegroundServiceSubscriber>
        get() = mService?.subscribers?.toList() ?: listOf()

    val serviceActive: Boolean
        get() = mService != null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Timber.i("Service connected.")
            // The cast holds because ForegroundService.onBind returns its ForegroundServiceBinder.
            val binder = service as ForegroundService.ForegroundServiceBinder
            mService = binder.service
            synchronized(serviceLock) {
                serviceConnected = true
                // resubscribe pending subscribers as soon as service is there
                if (pendingSubscribers.size > 0) {
                    Timber.d("Pending subscribers count: ${pendingSubscribers.size}. Resubscribing.")
                    for (sub in pendingSubscribers) {
                        mService?.addSubscriber(sub)
                    }
                    pendingSubscribers.clear()
                }
                // A stop that came before the connection left the count at zero and skipped the
                // teardown, which runs now.
                if (serviceLockCount == 0) {
                    // Example: a start followed by a stop before connecting takes the count from 1
                    // to 0; here stopService decrements it to minus one and clamps it back to
                    // zero, and because serviceConnected is now true it unbinds and stops the
                    // service. The service instance itself serves as the Context.
                    stopService(binder.service)
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            Timber.i("Service disconnected.")
            synchronized(serviceLock) {
                // Until the next onServiceConnected, subscribe queues its argument and stopService
                // skips the teardown.
                serviceConnected = false
                mService = null
            }
        }
    }

    /**
     * Called by ForegroundService.onCreate through CAManager, so the content fields must be set
     * before the first start for them to appear.
     */
    override fun buildForegroundNotification(context: Context): Notification {
        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        if (mNotificationTitle != null) {
            notificationBuilder.setContentTitle(mNotificationTitle)
        }
        if (mNotificationBody != null) {
            notificationBuilder.setContentText(mNotificationBody)
        }
        notificationBuilder.setSmallIcon(mNotificationIcon)
        if (mNotificationBigText != null) {
            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(mNotificationBigText))
        }
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Low importance means the notification makes no sound. Creating a channel whose ID
        // already exists does not add a second one, so repeating this on every build creates the
        // channel only once.
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)
        // From Android 12 on, the notification is rebuilt with a platform builder to request
        // FOREGROUND_SERVICE_IMMEDIATE, so it shows at once rather than after the delay the system
        // may apply to foreground service notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Notification.Builder.recoverBuilder(context, notificationBuilder.build())
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build()
        }
        return notificationBuilder.build()
    }

    override fun hasNotificationsPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions allow
        // notifications by default, so the check returns true there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }
}
