/*
 * Builds NotificationCompat builders for a foreground service notification and a messaging
 * notification. Each reads its title, content, small icon and big-style flag from one private
 * SharedPreferences file, falling back to a bundled string or drawable resource when a key is
 * absent. Both builders first register the same channel and use its ID. The JvmName annotation
 * fixes the Java class name these top-level functions compile into.
 */
@file:JvmName("NotificationHelperKt")

package de.talvevan.caframework.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import de.bellevia.talvevan.caframework.R

/**
 * Keys for the foreground getters below; each is read with one typed getter, so a stored value
 * must match that type.
 */
const val FOREGROUND_SERVICE_NOTIFICATION_TITLE = "de.bellevia.talvevan.caframework.FOREGROUND_SERVICE_NOTIFICATION_TITLE"
const val FOREGROUND_SERVICE_NOTIFICATION_CONTENT = "de.bellevia.talvevan.caframework.FOREGROUND_SERVICE_NOTIFICATION_CONTENT"
const val FOREGROUND_SERVICE_NOTIFICATION_ICON_RESOURCE = "de.bellevia.talvevan.caframework.FOREGROUND_SERVICE_NOTIFICATION_ICON_RESOURCE"
const val FOREGROUND_NOTIFICATION_BIG_STYLE = "de.bellevia.talvevan.caframework.FOREGROUND_NOTIFICATION_BIG_STYLE"
/**
 * Messaging keys, separate so both notifications can differ.
 */
const val MESSAGING_SERVICE_NOTIFICATION_TITLE = "de.bellevia.talvevan.caframework.MESSAGING_SERVICE_NOTIFICATION_TITLE"
const val MESSAGING_SERVICE_NOTIFICATION_CONTENT = "de.bellevia.talvevan.caframework.MESSAGING_SERVICE_NOTIFICATION_CONTENT"
const val MESSAGING_SERVICE_NOTIFICATION_ICON_RESOURCE = "de.bellevia.talvevan.caframework.MESSAGING_SERVICE_NOTIFICATION_ICON_RESOURCE"
const val MESSAGING_NOTIFICATION_BIG_STYLE = "de.bellevia.talvevan.caframework.MESSAGING_NOTIFICATION_BIG_STYLE"

/**
 * A val, not a const, so Java reads it through a generated getter.
 */
val FOREGROUND_SERVICE_NOTIFICATION_ID = 211
/**
 * Name of the private preferences file every getter here opens.
 */
const val NOTIFICATION_DATA_PREFS = "de.bellevia.talvevan.caframework.NOTIFICATION_SHARED_PREFS_NAME"

/**
 * The channel is registered first because the builder is bound to its ID. With the big-style flag
 * on, the content goes only into the BigTextStyle expanded text; otherwise it is the plain content
 * text.
 */
fun Context.notificationBuilder(): NotificationCompat.Builder {
    val channelId = this.createNotificationChannel()

    val builder = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(this.foregroundServiceNotificationIconResource())
        .setContentTitle(this.foregroundServiceNotificationTitle())

    return if (this.foregroundNotificationBigStyleContent()) {
        builder.setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(this.foregroundServiceNotificationContent())
        )
    } else {
        builder.setContentText(this.foregroundServiceNotificationContent())
    }
}

fun Context.foregroundServiceNotificationTitle(): String? {
    val prefs = this.getSharedPreferences(NOTIFICATION_DATA_PREFS, Context.MODE_PRIVATE)
    // The resource default is looked up on every call, even when a title is stored; getString
    // returns it only for a missing key.
    return prefs.getString(FOREGROUND_SERVICE_NOTIFICATION_TITLE, this.getString(R.string.generic_notification_title))
}

fun Context.foregroundServiceNotificationContent(): String? {
    val prefs = this.getSharedPreferences(NOTIFICATION_DATA_PREFS, Context.MODE_PRIVATE)
    return prefs.getString(FOREGROUND_SERVICE_NOTIFICATION_CONTENT, this.getString(R.string.generic_notification_body))
}

/**
 * The stored value must be an Int resource ID; SharedPreferences throws ClassCastException if the
 * key holds another type.
 */
fun Context.foregroundServiceNotificationIconResource(): Int {
    val prefs = this.getSharedPreferences(NOTIFICATION_DATA_PREFS, Context.MODE_PRIVATE)
    return prefs.getInt(FOREGROUND_SERVICE_NOTIFICATION_ICON_RESOURCE, R.drawable.ic_icon_crowdsensing)
}

fun Context.foregroundNotificationBigStyleContent(): Boolean {
    val prefs = this.getSharedPreferences(NOTIFICATION_DATA_PREFS, Context.MODE_PRIVATE)
    return prefs.getBoolean(FOREGROUND_NOTIFICATION_BIG_STYLE, false)
}

/**
 * Same steps as notificationBuilder with messaging keys and defaults; setStyle and setContentText
 * change this builder in place, so returning it afterwards keeps them.
 */
fun Context.messagingServiceNotificationBuilder(): NotificationCompat.Builder {
    val channelId = this.createNotificationChannel()

    val builder =  NotificationCompat.Builder(this, channelId)
        .setSmallIcon(this.messagingServiceNotificationIconResource())
        .setContentTitle(this.messagingServiceNotificationTitle())

    if (this.messagingNotificationBigStyleContent()) {
        builder.setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(this.messagingServiceNotificationContent())
        )
    } else {
        builder.setContentText(this.messagingServiceNotificationContent())
    }

    return builder
}

fun Context.messagingServiceNotificationTitle(): String? {
    val prefs = this.getSharedPreferences(NOTIFICATION_DATA_PREFS, Context.MODE_PRIVATE)
    return prefs.getString(MESSAGING_SERVICE_NOTIFICATION_TITLE, this.getString(R.string.messaging_service_notification_title))
}

fun Context.messagingServiceNotificationContent(): String? {
    val prefs = this.getSharedPreferences(NOTIFICATION_DATA_PREFS, Context.MODE_PRIVATE)
    return prefs.getString(MESSAGING_SERVICE_NOTIFICATION_CONTENT, this.getString(R.string.messaging_service_notification_content))
}

fun Context.messagingServiceNotificationIconResource(): Int {
    val prefs = this.getSharedPreferences(NOTIFICATION_DATA_PREFS, Context.MODE_PRIVATE)
    return prefs.getInt(MESSAGING_SERVICE_NOTIFICATION_ICON_RESOURCE, R.drawable.ic_icon_location)
}

fun Context.messagingNotificationBigStyleContent(): Boolean {
    val prefs = this.getSharedPreferences(NOTIFICATION_DATA_PREFS, Context.MODE_PRIVATE)
    return prefs.getBoolean(MESSAGING_NOTIFICATION_BIG_STYLE, false)
}

/**
 * Both builders share this fixed ID, so registering on each build reuses one channel. If
 * getSystemService returns null, registration is skipped but the ID is still returned.
 */
private fun Context.createNotificationChannel(): String {
    val channelId = "CA Notification Channel"

    val channel = NotificationChannel(
        channelId,
        this.getString(R.string.generic_channel_name),
        NotificationManager.IMPORTANCE_DEFAULT
    )

    val notificationManager = this.getSystemService(NotificationManager::class.java)
    notificationManager?.createNotificationChannel(channel)

    return channelId
}
