/*
 * Builds and shows a single local notification through the platform notification service, with
 * title, body and channel text taken from the app context's string resources. The constructor
 * reads all four strings through lazy getters that fill the fields on first use, then registers a
 * low-importance channel. getNotification builds on that same channel id, sendNotification posts
 * the result under NOTIFICATION_ID, and dismissNotification cancels one id or all of the app's
 * notifications.
 */
package de.talvevan.caframework.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.bellevia.talvevan.caframework.R;

/**
 * This class encapsulates the functionality for creating/showing a notification.
 */
public class NotificationManager {

    private String mChannelDescription;

    /**
     * The channel is registered and the notification is built under this one id, so changing it on
     * only one side would post to a channel that was never created.
     */
    static final String CHANNEL_ID = "CA Notification Channel";

    /**
     * A later post with this same id replaces the visible notification instead of adding a second
     * one.
     */
    public static final int NOTIFICATION_ID = 210;
    public static final int NOTIFICATION_ID_MESSAGING = 410;

    private final Context mContext;

    private String mChannelName;

    private String mNotificationBody;
    private String mNotificationTitle;

    public static final String TAG = NotificationManager.class.getSimpleName();

    private NotificationManager(Context context) {
        mContext = context;

        mChannelName = getChannelName();
        mChannelDescription = getChannelDescription();
        mNotificationTitle = getNotificationTitle();
        mNotificationBody = getNotificationBody();

        // This must come after mContext is set, because the channel name and description come from
        // its resources.
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getChannelName(),
                NotificationManagerCompat.IMPORTANCE_LOW);
        channel.setDescription(getChannelDescription());

        android.app.NotificationManager notificationManager =
                mContext.getSystemService(android.app.NotificationManager.class);

        // getSystemService may return null, and then no channel is registered and nothing is
        // reported.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

    }


    /**
     * The resource is read only while the field is null, and later calls return the cached text.
     * The other text getters follow the same pattern.
     */
    private String getChannelDescription() {
        if (mChannelDescription == null) {
            mChannelDescription = mContext.getString(R.string.generic_channel_description);
        }
        return mChannelDescription;
    }

    private String getChannelName() {
        if (mChannelName == null) {
            mChannelName = mContext.getString(R.string.generic_channel_name);
        }

        return mChannelName;
    }

    /**
     * This returns no shared instance: each call constructs a new manager, so the resources are
     * read and the channel is registered again.
     */
    public static NotificationManager getInstance(Context context) {
        return new NotificationManager(context);
    }

    private String getNotificationBody() {
        if (mNotificationBody == null) {
            mNotificationBody = mContext.getString(R.string.generic_notification_body);
        }

        return mNotificationBody;
    }

    private int getNotificationIcon() {
        return R.drawable.ic_icon_location;
    }

    private String getNotificationTitle() {
        if (mNotificationTitle == null) {
            mNotificationTitle = mContext.getString(R.string.generic_notification_title);
        }

        return mNotificationTitle;
    }

    /**
     * A null id cancels every notification this app posted, and any other value cancels only that
     * id, for example NOTIFICATION_ID.
     */
    public void dismissNotification(Integer id) {
        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
        if (id != null) {
            notificationManagerCompat.cancel(id);
        } else {
            notificationManagerCompat.cancelAll();
        }
    }

    /**
     * Each call builds a new notification without posting it. sendNotification is what posts it.
     */
    public Notification getNotification() {
        return new NotificationCompat.Builder(mContext, CHANNEL_ID).setSmallIcon(getNotificationIcon())
                .setContentTitle(getNotificationTitle()).setContentText(getNotificationBody())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).build();

    }


    public void sendNotification() {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(NOTIFICATION_ID, getNotification());
    }

}
