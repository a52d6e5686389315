/*
 * Handles each incoming Firebase Cloud Messaging message by reading the "message" entry of its
 * data payload. The message is saved to the local notifications table when a user is logged in and
 * posted through NotificationHelper under the app name. Bodies that contain " SOS ", " POWER CUT"
 * or " locked " also open PopUpActivity with the text and play the bundled sos sound once.
 */
package com.brisalio.live.vehicletrack;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";
    UserLocalStore userLocalStore = null;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Set on every message because sendNotification reads it to find the logged-in user.
        userLocalStore = new UserLocalStore(getApplicationContext());
        //Displaying data in log
       Log.d(TAG, "From: " + remoteMessage.getFrom() + ", messageBody="+remoteMessage.getData());

        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData());

        // Expects the data payload to carry a "message" entry; without one (a notification-only
        // message) body is null and no alarm is played.
        String body = remoteMessage.getData().get("message");
        // The body is passed as it is, so a null body still reaches the database insert and the
        // notification. The spaces in the alarm markers mean that " SOS " must stand between
        // spaces, while " POWER CUT" needs only a leading space.
        sendNotification(remoteMessage.getData().get("message"));
        // Play the alarm sound for critical alerts
        if(body != null && (body.contains(" SOS ") || body.contains(" POWER CUT") || body.contains(" locked "))){
            MediaPlayer mediaPlayer =  MediaPlayer.create(this,R.raw.sos);
            mediaPlayer.setLooping(false);
            // Releases the player after its single playback, since looping is off.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            Intent intent = new Intent(this, PopUpActivity.class);
            // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("Message",body);
            startActivity(intent);
            // The popup is started before playback begins, and the sound plays independently of
            // it.
            mediaPlayer.start();

        }
    }

    private void sendNotification(String messageBody) {
        // insert into DB -  notifications table first
        DatabaseHelper db = new DatabaseHelper(this);
        // The message is stored only for a logged-in user, keyed by that user's id and given the
        // fixed title "title".
        if(userLocalStore!=null && userLocalStore.getLoggedInUser() != null) {
            db.insertNotification(userLocalStore.getLoggedInUser().getId() + "", "title", messageBody);
            db.close();
        }

        // The notification is shown whether or not the message was stored.
        NotificationHelper notificationHelper = new NotificationHelper(this);
        notificationHelper.createNotification(getResources().getString(R.string.app_name),messageBody);
    }

    /**
     * Create and show a custom notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, null)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(defaultSoundUri)
                .setLights(Color.GREEN, 300, 100)
                .setSmallIcon(R.mipmap.ic_launcher_vts)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_vts))
                .setContentIntent(pendingIntent);

        // This second setSound replaces the default notification sound set by the builder above.
        String soundUri = "android.resource://"+this.getPackageName() + "/raw/sos.mp3";
        notificationBuilder.setSound(Uri.parse(soundUri));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }
}
