/*
 * Builds a high-priority notification from the alert's title and message, with the default sound,
 * a green light and the launcher icon, then posts it. The channel is created before every post;
 * calling createNotificationChannel again with the same id is allowed, and the system keeps any
 * settings the user has changed.
 */
package com.brisalio.live.vehicletrack;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Posts a received alert as a system notification. Tapping it brings HomeActivity to the front.
 * From Android 8 on the notification goes through the app's notification channel.
 */
public class NotificationHelper {

    /**
     * The system keeps channel settings under this id, so changing it creates a new channel and
     * leaves the old one in the app's notification settings.
     */
    private static final String CHANNEL_ID = "vehicletrack_alerts";
    private Context mContext;

    public NotificationHelper(Context context) {
        mContext = context;
    }

    public void createNotification(String title, String message) {
        Intent intent = new Intent(mContext, HomeActivity.class);
        // Together these flags bring an existing HomeActivity to the front and pass it the intent,
        // instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and later require the mutability flag; older versions ignore it.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // From Android 8 on, the channel's importance decides priority, sound and lights; the
        // builder's own settings for these apply only on older versions.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.GREEN, 300, 100)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent);

        // Every alert is posted under id 0, so a new alert replaces the one still showing.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
