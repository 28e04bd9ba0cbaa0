/*
 * Schedules a broadcast Intent to fire at an exact wall-clock time through AlarmManager, and turns
 * a string into a request code so callers can address the same alarm again.
 */
package de.talvevan.caframework.utils

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

@SuppressLint("UnspecifiedImmutableFlag")
object CAAlarmManagerUtils {

    /**
     * Equal strings always give the same code, but different strings can collide.
     */
    fun generateRequestCode(data: String): Int {
        return data.hashCode()
    }

    fun scheduleAlarmWithIntent(mContext: Context, time: Long, intent: Intent?, requestCode: Int, flag: Int) {

        val alarmManager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val pendingIntent: PendingIntent;

        // From API 31 a mutability flag is required, so FLAG_MUTABLE is ORed into the caller's
        // flags. A null intent throws at the !! in either branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(
                mContext,
                requestCode,
                intent!!,
                flag or PendingIntent.FLAG_MUTABLE
            )
        } else {
            pendingIntent = PendingIntent.getBroadcast(
                mContext,
                requestCode,
                intent!!,
                flag
            )
        }

        // RTC_WAKEUP reads time as wall-clock milliseconds since the epoch, wakes the device and
        // may fire even while it is idle.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            time,
            pendingIntent
        );
    }

}
