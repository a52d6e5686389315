/*
 * Tests how the app handles Firebase pushes by handing a RemoteMessage to
 * MyFirebaseMessagingService and then checking the posted notification, the notifications table
 * row for the signed-in account, and, for an SOS message, the alarm sound and PopUpActivity. Other
 * tests cover the inbox screen reached from the bell and the drawer, and the re-registration of a
 * refreshed token with TrackingServer. setUp registers the sos raw resource with ShadowMediaPlayer
 * and collects every player created, so a test can tell whether any sound started.
 */
package com.brisalio.live.vehicletrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    /**
     * Shadows of every MediaPlayer created during the test; staying empty means no sound was
     * started.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: Robolectric plays a media source only once it is told about it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.sos),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    // --- Job 1: receive a message -------------------------------------------------------------

    @Test
    public void messageIsStoredForTheUserAndNotified() {
        AppHost.signIn();
        String msg = "KA01 AB 1201 Service Van: ignition on at Koramangala";
        deliver(msg);

        assertNotified(msg);
        Notification n = latestNotification();
        // The notification uses the launcher icon, and its channel must already exist in the
        // NotificationManager.
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertNotNull(notificationManager().getNotificationChannel(n.getChannelId()));
        // Tapping the notification opens HomeActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());

        // Exactly one row is stored, keyed by the signed-in account's id as a string.
        assertEquals(List.of(msg), storedMessages(String.valueOf(TrackingServer.account().id)));
        // Not critical: no sound, no pop-up.
        assertTrue(players.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void messageWithNobodyLoggedInIsNotifiedButNotStored() {
        String msg = "KA03 EF 5603 Truck: ignition off";
        deliver(msg);

        // The notification is posted even with nobody signed in.
        assertNotified(msg);
        DatabaseHelper db = new DatabaseHelper(app);
        // Nobody is signed in, so no row is written to the notifications table.
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "notifications"));
        db.close();
    }

    @Test
    public void messageWithoutMessageEntryPlaysNoAlarm() {
        AppHost.signIn();
        shadowOf(app).clearNextStartedActivities();
        // The data map has no "message" entry.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("from", Map.of()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(players.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // --- Job 2: critical message ---------------------------------------------------------------

    @Test
    public void sosMessagePlaysTheAlarmAndOpensThePopUp() {
        AppHost.signIn();
        String msg = "KA01 NP 4507 Ambulance: SOS button pressed";
        deliver(msg);

        // Exactly one player is created, playing R.raw.sos and already started.
        assertEquals(1, players.size());
        ShadowMediaPlayer sound = players.get(0);
        assertEquals(R.raw.sos, sound.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());

        PopUpActivity popUp = AppHost.launchNext(PopUpActivity.class);
        // The pop-up is started from the service, so its intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((popUp.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(msg, AppHost.text(popUp.getWindow().getDecorView(), R.id.txt_message));
        popUp.findViewById(R.id.btn_ok).performClick();
        // The OK button finishes the pop-up.
        assertTrue(popUp.isFinishing());
    }

    // --- Job 3: inbox --------------------------------------------------------------------------

    @Test
    public void inboxFromBellAndDrawerListsNewestFirst() {
        HomeActivity home = AppHost.signIn();
        // The dashboard's bell, before anything arrived: the inbox says it is empty.
        shadowOf(home).clickMenuItem(R.id.action_notifications);
        ListView list = inboxList(home);
        // Before any message arrives, the list has no rows and the "no notifications" text is
        // visible.
        assertEquals(0, list.getAdapter().getCount());
        View empty = home.findViewById(R.id.txt_no_notifications);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(home.getString(R.string.no_notifications), AppHost.text(home.findViewById(R.id.content_frame), R.id.txt_no_notifications));

        deliver("KA05 GH 7804 City Cab: ignition on");
        // The second message delivered must come first, since the inbox lists newest first.
        deliver("KA02 JK 9105 Delivery Bike: overspeed 72 km/h");
        AppHost.selectDrawerItem(home, R.id.nav_alerts);
        list = inboxList(home);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        View first = rows.getView(0, null, list);
        assertEquals("KA02 JK 9105 Delivery Bike: overspeed 72 km/h", AppHost.text(first, android.R.id.text1));
        // The second line is a date and time shaped as NN-NN-NNNN NN:NN:NN.
        assertTrue(AppHost.text(first, android.R.id.text2).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("KA05 GH 7804 City Cab: ignition on", AppHost.text(rows.getView(1, null, list), android.R.id.text1));
        assertEquals(View.GONE, home.findViewById(R.id.txt_no_notifications).getVisibility());
    }

    // --- Job 4: token refresh ------------------------------------------------------------------

    @Test
    public void refreshedTokenIsRegisteredOnTheNextDashboardVisit() {
        HomeActivity home = AppHost.signIn();
        UserLocalStore store = new UserLocalStore(home);
        // Sign-in registers the current token; the test waits until the stored FCM key is set.
        AppHost.idleUntil(() -> store.getFcmKey() != null);
        Map<String, String> registration = TrackingServer.fcmRegistration();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.get("fcmKey"));
        // The server id is kept to check that re-registration preserves it.
        String serverId = registration.get("fcm_server_id");

        String token = FirebaseInstanceId.getInstance().rotateToken();
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        // A token refresh clears the stored key; the next dashboard visit sees it missing and
        // registers the new token.
        assertNull(store.getFcmKey());

        AppHost.selectDrawerItem(home, R.id.nav_dashboard);
        AppHost.idleUntil(() -> token.equals(store.getFcmKey()));
        assertEquals(token, TrackingServer.fcmRegistration().get("fcmKey"));
        // The server ends up with the new token under the same server id.
        assertEquals(serverId, TrackingServer.fcmRegistration().get("fcm_server_id"));
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Delivers a message as Firebase would; only what this delivery starts stays in the started-activity queue. */
    private void deliver(String message) {
        shadowOf(app).clearNextStartedActivities();
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("from", Map.of("message", message)));
        // Idling lets any work the service posted to the main thread finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification latestNotification() {
        List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
        assertFalse(all.isEmpty());
        // Returns the most recently posted notification; an empty list fails the test.
        return all.get(all.size() - 1);
    }

    private void assertNotified(String message) {
        Notification n = latestNotification();
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's title is the app name and its text is the message as received.
        assertEquals(message, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private List<String> storedMessages(String accountId) {
        DatabaseHelper db = new DatabaseHelper(app);
        Cursor c = db.getAllNotifications(accountId);
        List<String> messages = new ArrayList<>();
        while (c.moveToNext()) {
            // Collects the message column of each stored row in the cursor's order.
            messages.add(c.getString(c.getColumnIndexOrThrow("message")));
        }
        c.close();
        db.close();
        return messages;
    }

    private ListView inboxList(HomeActivity home) {
        // Pending transactions and main-thread work run first, so the inbox fragment and its views
        // exist before the lookup.
        home.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NotificationFragment);
        return (ListView) home.findViewById(R.id.list_notifications);
    }
}
