/*
 * Drives HomeActivity end to end against the TrackingServer: each test resets the server, signs in
 * through the login form and waits until the dashboard has both stored a devices reply and a push
 * key. The helpers read the fragment in content_frame, lay out the vehicle RecyclerView by hand to
 * get its cards, and compare them with the server's vehicles or with the app's own stored devices
 * reply. Tests change server state inside synchronized (TrackingServer.class) blocks, then trigger
 * a refresh and idle the looper until the screen, the local store or the server shows the change.
 */
package com.brisalio.live.vehicletrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardVehiclesTest {
    /**
     * Both are set by signIn; store is opened on the signed-in activity, so it reads what the app
     * itself saved (hit time, devices JSON, push keys, start page).
     */
    private HomeActivity home;
    private UserLocalStore store;

    @Before
    public void setUp() {
        // Reset before each test, so renames, locks, relay stops and token changes made by one
        // test are not seen by the next.
        AppHost.startServer();
    }

    /** Signs in; the dashboard (start page 1) fetches the devices and registers for push. */
    private void signIn() {
        home = AppHost.signIn();
        store = new UserLocalStore(home);
        // A hit time above 0 means the devices reply arrived and was stored; the FCM key means
        // push registration finished. Later reads of reply() and of the registration depend on
        // both.
        AppHost.idleUntil(() -> store.getLastApiHitTime() > 0 && store.getFcmKey() != null);
    }

    private Fragment page() {
        // The current page changes as drawer items, cards and sheet rows replace the fragment, so
        // this is looked up afresh on each call.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void drawer(int id) {
        AppHost.selectDrawerItem(home, id);
        // An always-true condition idles the main looper exactly once, which lets the drawer's
        // fragment change run before the test looks at page().
        AppHost.idleUntil(() -> true);
    }

    /** The vehicle cards of the list screen, laid out. */
    private List<View> cards() {
        RecyclerView list = page().getView().findViewById(R.id.recyclerview);
        // A fixed 1080 by 20000 pixel exact size is given so the list lays out all its vehicles as
        // children, not only those one screen would hold; the tests expect all 7.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            cards.add(list.getChildAt(i));
        }
        return cards;
    }

    private View card(String vehicleName) {
        for (View card : cards()) {
            // Cards are matched by the name they show, and the first match is returned.
            if (AppHost.text(card, R.id.vehicleName).equals(vehicleName)) {
                return card;
            }
        }
        throw new AssertionError("no card for " + vehicleName);
    }

    /** The vehicle as the app's last devices reply gave it (moving vehicles change on the server). */
    private Map<String, Object> reply(String imei) {
        // Parsed as untyped maps, so Gson gives JSON numbers as Double; this is why later code
        // converts through Number or compares string forms.
        List<Map<String, Object>> devices = new Gson().fromJson(store.getJsonStringDevices(),
                new TypeToken<List<Map<String, Object>>>() { }.getType());
        for (Map<String, Object> d : devices) {
            if (imei.equals(d.get("imei"))) {
                return d;
            }
        }
        throw new AssertionError("no " + imei + " in the devices reply");
    }

    private static String name(String imei) {
        // Read from the server on each call, so after a rename on the server or through the app it
        // returns the new name.
        return TrackingServer.vehicle(imei).vehicleName;
    }

    /** Clicks the row of the bottom sheet (or any dialog) that shows the given text. */
    private static void clickRow(Dialog dialog, String text) {
        // The click goes to the parent of the matching text, the row that holds it, not to the
        // TextView itself.
        View row = AppHost.findText(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, row);
        ((View) row.getParent()).performClick();
        AppHost.idleUntil(() -> true);
    }

    /** Waits for the app to show this toast. */
    private static void toast(String text) {
        // Waits until the latest toast has exactly this text; an earlier or different toast does
        // not end the wait.
        AppHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent nextStarted() {
        // Each call takes one started intent off the application's list and returns null once it
        // is empty, so tests call it to drop earlier starts, such as permission requests, before
        // expecting a new one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // ---- dashboard and push registration ----

    @Test
    public void dashboardShowsServerCountsRefreshesAfterSixtySecondsAndOpensLists() {
        signIn();
        assertTrue(page() instanceof DashboardFragment);
        Map<String, Object> d = TrackingServer.device("358735070000011");
        View root = page().getView();
        // The dashboard total is 7 and one vehicle starts without GPS; the other counts are
        // checked against the server's device record.
        assertEquals("7", AppHost.text(root, R.id.tvAllVehicles));
        assertEquals(d.get("moving_count").toString(), AppHost.text(root, R.id.tvMoving));
        assertEquals(d.get("idle_count").toString(), AppHost.text(root, R.id.tvIdle));
        assertEquals(d.get("waiting_count").toString(), AppHost.text(root, R.id.tvWaiting));
        assertEquals("1", AppHost.text(root, R.id.tvNoGPS));
        assertEquals(d.get("inactive_count").toString(), AppHost.text(root, R.id.tvOffline));

        synchronized (TrackingServer.class) {
            // Clearing 358735070000066 leaves no vehicle without GPS, so only a fresh fetch can
            // change the No GPS count from 1 to 0.
            TrackingServer.vehicle("358735070000066").noGps = false; // no vehicle is left without GPS
        }
        long hit = store.getLastApiHitTime();
        // Pressed within 60 seconds of the last fetch, the fab does not fetch: the stored hit time
        // stays the same and No GPS still reads 1.
        home.fab.performClick();
        AppHost.idleUntil(() -> true);
        assertEquals(hit, store.getLastApiHitTime());
        assertEquals("1", AppHost.text(root, R.id.tvNoGPS));
        store.setLastApiHitTime(hit - 61);
        home.fab.performClick();
        AppHost.idleUntil(() -> AppHost.text(root, R.id.tvNoGPS).equals("0"));
        // The new fetch stores the current time, which is at least the old hit.
        assertTrue(store.getLastApiHitTime() >= hit);

        ShadowToast.reset();
        // With zero vehicles in the card the app toasts right away and stays on the dashboard; no
        // fragment change is made.
        root.findViewById(R.id.card_nogps).performClick();
        assertEquals("No Vehicles", ShadowToast.getTextOfLatestToast());
        assertTrue(page() instanceof DashboardFragment);
        root.findViewById(R.id.card_moving).performClick();
        // The moving card opens the vehicle list filtered to moving vehicles, titled Moving, with
        // as many cards as the server's moving_count.
        AppHost.idleUntil(() -> page() instanceof VehicleSummaryFragment);
        assertEquals("Moving", home.getTitle().toString());
        List<View> cards = cards();
        assertEquals(d.get("moving_count"), cards.size());
        for (View card : cards) {
            assertEquals("Moving", AppHost.text(card, R.id.status));
        }
    }

    @Test
    public void dashboardRegistersFirebaseToken() {
        signIn();
        // The server records what the app sent on registration; the app keeps the token and the
        // server's fcm_server_id locally, and both sides must agree.
        Map<String, String> registration = TrackingServer.fcmRegistration();
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, registration.get("fcmKey"));
        assertEquals(token, store.getFcmKey());
        assertEquals(registration.get("fcm_server_id"), store.getServerFcmId());
        assertEquals(store.getDeviceImei(), registration.get("unique_phone_id"));
        assertEquals(store.getDeviceDetails(), registration.get("device_details"));
        assertTrue(!store.getDeviceDetails().isEmpty());
        toast("Device registered for notifications");
    }

    @Test
    public void dashboardAsksForCallAndSmsPermission() {
        signIn();
        List<String> asked = new ArrayList<>();
        // Drains every started intent; permission requests carry the asked names in this extra,
        // and other intents without it are skipped.
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            String[] names = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (names != null) {
                asked.addAll(java.util.Arrays.asList(names));
            }
        }
        assertTrue(asked.contains(Manifest.permission.CALL_PHONE));
        assertTrue(asked.contains(Manifest.permission.SEND_SMS));
    }

    @Test
    public void devicesErrorReplySendsUserToLogin() {
        signIn();
        synchronized (TrackingServer.class) {
            // With the account's token changed on the server, the app's stored token no longer
            // matches and the devices request is answered with an error.
            TrackingServer.account().token = "changed-elsewhere";
        }
        store.setLastApiHitTime(System.currentTimeMillis() / 1000 - 61);
        home.fab.performClick();
        // The error reply is shown by the password-change status in the local store.
        AppHost.idleUntil(() -> store.getPasswordChangeStatus());
        nextStarted();

        // Reopening the dashboard with that status set shows the password-change toast, starts
        // LoginActivity with no logged-in user left in the store, and finishes HomeActivity.
        drawer(R.id.nav_dashboard);
        toast(home.getString(R.string.error_message_password_change));
        LoginActivity login = AppHost.launchNext(LoginActivity.class);
        assertEquals(null, new UserLocalStore(login).getLoggedInUser());
        assertTrue(home.isFinishing());
    }

    // ---- vehicle list ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics, for the card layout's line heights
    public void vehicleListShowsCardsFiltersRefreshesAndKeepsStartPage() {
        signIn();
        drawer(R.id.nav_vehicle_status);
        assertTrue(page() instanceof VehicleSummaryFragment);
        assertEquals(7, cards().size());
        View van = card(name("358735070000011"));
        assertEquals("Moving", AppHost.text(van, R.id.status));
        assertEquals("Ignition On", AppHost.text(van, R.id.ignitionBtn));
        // Index 1 of getCompoundDrawables is the top drawable, the icon above the button's text.
        assertEquals(R.drawable.power_green, shadowOf(
                ((TextView) van.findViewById(R.id.ignitionBtn)).getCompoundDrawables()[1]).getCreatedFromResId());
        assertEquals(R.drawable.suv_green, shadowOf(
                ((android.widget.ImageView) van.findViewById(R.id.equipmentIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Strong", AppHost.text(van, R.id.gsmSignalBtn));
        assertEquals("Charging On", AppHost.text(van, R.id.powerBtn));
        assertTrue(AppHost.text(van, R.id.timestamp).length() > 0);
        View bike = card(name("358735070000066"));
        assertEquals("No GPS", AppHost.text(bike, R.id.gpsImgBtn));
        assertEquals(View.VISIBLE, card(name("358735070000044")).findViewById(R.id.lockIcon).getVisibility());
        TextView odo = van.findViewById(R.id.todaysOdo);
        assertEquals(reply("358735070000011").get("todaysODO") + "\nKms", odo.getText().toString());
        // The odometer text is value, line break, Kms; two lines whose second bottom fits inside
        // the view's height means neither line is cut off.
        assertEquals(2, odo.getLineCount());
        assertTrue(odo.getTotalPaddingTop() + odo.getLayout().getLineBottom(1) <= odo.getHeight());
        // On every card the status row starts below the lowest km line.
        for (View card : cards()) {
            // The lowest km line is d1_todays_on_odo when it is shown, otherwise todaysOdo.
            View lowest = card.findViewById(card.findViewById(R.id.d1_todays_on_odo).getVisibility() == View.VISIBLE ? R.id.d1_todays_on_odo : R.id.todaysOdo);
            int[] odoAt = new int[2];
            int[] buttonsAt = new int[2];
            lowest.getLocationInWindow(odoAt);
            card.findViewById(R.id.status_buttons).getLocationInWindow(buttonsAt);
            // Window y plus height of the km line must not pass the y where the status buttons
            // start.
            assertTrue(odoAt[1] + lowest.getHeight() <= buttonsAt[1]);
        }

        // One card bound in turn to every vehicle, twice round: only the reefer truck shows temperatures.
        RecyclerView list = page().getView().findViewById(R.id.recyclerview);
        DeviceAdapter adapter = (DeviceAdapter) list.getAdapter();
        // One holder is bound to every position in turn, twice round, so each non-reefer binding
        // after the reefer's checks that its temperature views are hidden again rather than left
        // visible.
        DeviceAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        for (int i = 0; i < 2 * adapter.getItemCount(); i++) {
            adapter.onBindViewHolder(holder, i % adapter.getItemCount());
            boolean reefer = AppHost.text(holder.itemView, R.id.vehicleName).equals(name("358735070000077"));
            assertEquals(reefer ? View.VISIBLE : View.GONE, holder.itemView.findViewById(R.id.llTemprature).getVisibility());
            assertEquals(reefer ? View.VISIBLE : View.GONE, holder.itemView.findViewById(R.id.tv_tempOne).getVisibility());
            if (reefer) {
                // The reefer truck's first temperature line shows its label, value and the degree
                // Celsius sign.
                assertEquals("Chamber: -18.5 \u2103", AppHost.text(holder.itemView, R.id.tv_tempOne));
            }
        }

        AppHost.tapToolbarItem(home, R.id.action_search);
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView)
                ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The search filters the cards as the query changes: "truck" leaves two, "idle" leaves
        // only 358735070000044.
        search.setQuery("truck", false);
        AppHost.idleUntil(() -> cards().size() == 2);
        search.setQuery("idle", false);
        AppHost.idleUntil(() -> cards().size() == 1);
        assertEquals(name("358735070000044"), AppHost.text(cards().get(0), R.id.vehicleName));

        synchronized (TrackingServer.class) {
            // Renamed and given type BUS on the server; after refresh the card shows the new name
            // and an icon whose resource entry name starts with travel_bus_.
            TrackingServer.vehicle("358735070000022").vehicleName = "KA01 CD 3402 Staff Bus";
            TrackingServer.vehicle("358735070000022").equipmentType = "BUS";
        }
        AppHost.tapToolbarItem(home, R.id.action_refresh);
        AppHost.idleUntil(() -> cards().size() == 7 && AppHost.findText(page().getView(), "KA01 CD 3402 Staff Bus") != null);
        int busIcon = shadowOf(((android.widget.ImageView) card("KA01 CD 3402 Staff Bus").findViewById(R.id.equipmentIcon))
                .getDrawable()).getCreatedFromResId();
        assertTrue(home.getResources().getResourceEntryName(busIcon).startsWith("travel_bus_"));

        AppHost.tapToolbarItem(home, R.id.action_start_page);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the start page list is Vehicle Summary: the store then holds 0 and a newly
        // launched HomeActivity opens that page.
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals("Start Page is Vehicle Summary", ShadowToast.getTextOfLatestToast());
        assertEquals(0, store.getStartPage());
        HomeActivity next = AppHost.launch(HomeActivity.class);
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VehicleSummaryFragment);
    }

    // ---- vehicle details dialog ----

    @Test
    public void detailsDialogShowsTodayAndLocksVehicle() {
        signIn();
        drawer(R.id.nav_vehicle_status);
        String imei = "358735070000011";
        Map<String, Object> d = reply(imei);
        card(name(imei)).findViewById(R.id.message_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(name(imei), ((TextView) dialog.findViewById(R.id.vehicleName)).getText().toString());
        // The dialog shows today's and total odometer from the app's stored reply, each as a
        // label, line break, value and Kms.
        assertEquals("Today\n" + d.get("todaysODO") + " Kms", ((TextView) dialog.findViewById(R.id.todaysOdo)).getText().toString());
        assertEquals("Odometer\n" + d.get("odometer") + " Kms", ((TextView) dialog.findViewById(R.id.odometer)).getText().toString());
        com.github.mikephil.charting.charts.PieChart chart = dialog.findViewById(R.id.chart);
        long idle = ((Number) d.get("todaysIdleTimeSeconds")).longValue();
        long moving = ((Number) d.get("todaysMovingTimeSeconds")).longValue();
        // Pie entries are hours: seconds divided by 3600, so 5400 idle seconds give 1.5, checked
        // to within 0.001.
        assertEquals(idle / 3600f, chart.getData().getDataSet().getEntryForIndex(0).getValue(), 0.001f);
        assertEquals(moving / 3600f, chart.getData().getDataSet().getEntryForIndex(1).getValue(), 0.001f);
        assertEquals(Utils.secondsToHHMMSS(moving), ((TextView) dialog.findViewById(R.id.ignitionOnImgBtn)).getText().toString());

        assertEquals("Secure Vehicle ON", ((TextView) dialog.findViewById(R.id.lockButton)).getText().toString());
        dialog.findViewById(R.id.lockButton).performClick();
        // The lock button's click reaches the server; the test then waits for the lock there and
        // for the app's toast naming the vehicle.
        AppHost.idleUntil(() -> TrackingServer.isLocked(imei));
        toast(name(imei) + " is locked");
        AppHost.tapToolbarItem(home, R.id.action_refresh);
        // After locking, the stored reply's featuresAllowed goes from 8256 to 8256 + 2048 = 10304;
        // only once that reply is stored is the card's lock icon checked.
        AppHost.idleUntil(() -> store.getJsonStringDevices().contains("\"featuresAllowed\":" + (8256 + 2048)));
        assertEquals(View.VISIBLE, card(name(imei)).findViewById(R.id.lockIcon).getVisibility());
    }

    // ---- vehicle bottom sheet ----

    private Dialog sheet(String imei) {
        // The card's more_menu opens the bottom sheet, taken as the latest dialog after one looper
        // pass.
        card(name(imei)).findViewById(R.id.more_menu).performClick();
        AppHost.idleUntil(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void bottomSheetOpensEachScreenWithTheVehicle() {
        signIn();
        drawer(R.id.nav_vehicle_status);
        String imei = "358735070000011";
        String[] items = {"Live Tracking", "Map History", "Vehicle Movement Report", "Vehicle Activity", "Set Alerts",
                "Maintenance Alerts"};
        Class<?>[] screens = {LiveTrackingFragment.class, HistoryTrackingFragment.class, TripReportFragment.class,
                VehicleActivitiesFragment.class, SetAlertsFragment.class, MaintenanceAlertsFragment.class};
        // Each row opens its own fragment carrying the vehicle's imei, name and featuresAllowed
        // 8256; popping back to the list lets the next row be reached from a fresh sheet.
        for (int i = 0; i < items.length; i++) {
            clickRow(sheet(imei), items[i]);
            Fragment screen = page();
            assertEquals(screens[i], screen.getClass());
            assertEquals(imei, screen.getArguments().getString("imei"));
            assertEquals(name(imei), screen.getArguments().getString("vehicleName"));
            assertEquals(8256L, screen.getArguments().getLong("featuresAllowed"));
            home.getSupportFragmentManager().popBackStackImmediate();
            AppHost.idleUntil(() -> page() instanceof VehicleSummaryFragment);
        }
    }

    @Test
    public void bottomSheetSharesCallsAndRenames() {
        signIn();
        drawer(R.id.nav_vehicle_status);
        String imei = "358735070000011";
        Map<String, Object> d = reply(imei);
        // Drops one earlier start so the next intent read is the share chooser.
        nextStarted();

        clickRow(sheet(imei), "Share Vehicle Location");
        // Sharing goes through a chooser wrapping an ACTION_SEND whose text holds a maps query
        // built from the reply's lat and lng.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://maps.google.com/maps?q=" + d.get("lat") + "," + d.get("lng")));

        // Granted before the row is clicked, so Call Driver starts ACTION_CALL with the driver's
        // number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        clickRow(sheet(imei), "Call Driver");
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9845000011", call.getDataString());

        clickRow(sheet(imei), "Edit Vehicle Name");
        android.support.v7.app.AlertDialog edit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.et_vehicle_name)).setText("KA01 AB 1201 Workshop Van");
        edit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename reaches the server, is toasted and shows in the list.
        AppHost.idleUntil(() -> name(imei).equals("KA01 AB 1201 Workshop Van"));
        toast("Vehicle name updated successfully!");
        assertNotNull(AppHost.findText(page().getView(), "KA01 AB 1201 Workshop Van"));
        // The list's own vehicle has the new name too: searching for it finds the card.
        AppHost.tapToolbarItem(home, R.id.action_search);
        ((android.support.v7.widget.SearchView) AppHost.toolbarItem(home, R.id.action_search).getActionView())
                .setQuery("workshop", false);
        AppHost.idleUntil(() -> true);
        // One card found by "workshop" shows the list's own vehicle data took the new name, not
        // just the card's text view.
        assertEquals(1, cards().size());
        assertEquals("KA01 AB 1201 Workshop Van", AppHost.text(cards().get(0), R.id.vehicleName));
    }

    // ---- engine start/stop ----

    @Test
    public void startStopSendsRelayCommandAndRefreshesFromLive() {
        signIn();
        drawer(R.id.nav_vehicle_status);
        String imei = "358735070000011";
        card(name(imei)).findViewById(R.id.message_container).performClick();
        // The details dialog's startstop button opens StartStopFragment for the same vehicle.
        ShadowDialog.getLatestDialog().findViewById(R.id.startstop).performClick();
        AppHost.idleUntil(() -> page() instanceof StartStopFragment);
        View root = page().getView();
        assertEquals(name(imei), AppHost.text(root, R.id.vehicleName));
        assertEquals("Concox(GT06N)-Relay Connected\n(Send Stop Vehicle)", AppHost.text(root, R.id.device_relaystatus));

        root.findViewById(R.id.stopBtn).performClick();
        // Stop sets the relay stopped on the server; after refresh the relay status text reads
        // Relay Disconnected. Start then clears it on the server.
        AppHost.idleUntil(() -> TrackingServer.isRelayStopped(imei));
        toast("Vehicle stop command sent to " + name(imei));
        AppHost.tapToolbarItem(home, R.id.action_refresh);
        AppHost.idleUntil(() -> AppHost.text(root, R.id.device_relaystatus).contains("Relay Disconnected"));

        root.findViewById(R.id.startBtn).performClick();
        AppHost.idleUntil(() -> !TrackingServer.isRelayStopped(imei));

        // The password was changed elsewhere: the refused refresh leaves the shown vehicle.
        TrackingServer.account().token = "changed elsewhere";
        AppHost.tapToolbarItem(home, R.id.action_refresh);
        // A refused refresh still ends with the progress bar hidden, and the page keeps showing
        // the vehicle it had.
        AppHost.idleUntil(() -> home.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(name(imei), AppHost.text(root, R.id.vehicleName));
    }

    // ---- app version / contact ----

    @Test
    public void appVersionShowsManagerAndSendsContactIntents() {
        signIn();
        drawer(R.id.nav_version);
        View root = page().getView();
        // The brand details come from the server, so the test waits until the brand name is shown
        // before reading the other fields.
        AppHost.idleUntil(() -> AppHost.text(root, R.id.brandName).equals("TrackRight Telematics"));
        assertEquals("support@telematics.example.com", AppHost.text(root, R.id.email));
        assertEquals("8040001700", AppHost.text(root, R.id.mobile));
        assertEquals("https://telematics.example.com", AppHost.text(root, R.id.brandWebsite));
        // Drops one earlier start so each click below is matched to the intent it starts.
        nextStarted();

        root.findViewById(R.id.whatsapp).performClick();
        Intent whatsapp = nextStarted();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("https://wa.me/918040001700?text=Hi, ", whatsapp.getDataString());

        root.findViewById(R.id.send_email).performClick();
        // Email also goes through a chooser; the subject is built from the signed-in user's name
        // and phone.
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@telematics.example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("GPS Query from Asha Rao(9845012345)", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Granted first so the phone click starts a call intent to the brand's number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        root.findViewById(R.id.phone).performClick();
        assertEquals("tel:8040001700", nextStarted().getDataString());

        // Add contact inserts or edits a contact prefilled with the brand's name and number.
        root.findViewById(R.id.add_contact).performClick();
        Intent contact = nextStarted();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals("TrackRight Telematics", contact.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME));
        assertEquals("8040001700", contact.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));

        // These toolbar items start AboutUsActivity and HelpActivity as activities, not as pages
        // in content_frame.
        AppHost.tapToolbarItem(home, R.id.action_about_us);
        assertEquals(AboutUsActivity.class.getName(), nextStarted().getComponent().getClassName());
        AppHost.tapToolbarItem(home, R.id.action_help);
        assertEquals(HelpActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- settings ----

    @Test
    public void drawerSettingsOpensPreferenceScreen() {
        signIn();
        // Drops one earlier start so launchNext sees the settings start.
        nextStarted();
        drawer(R.id.nav_manage);
        SettingsActivity settings = AppHost.launchNext(SettingsActivity.class);
        android.widget.ListView list = settings.findViewById(android.R.id.list);
        assertNotNull(AppHost.findText(list, "Sync frequency"));
        int row = list.getPositionForView(AppHost.findText(list, "Show markers"));
        // Clicking the Show markers row turns the preference on, and UserLocalStore reads it back
        // as true.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        assertTrue(store.getShowMarkersPreference());

        // Turned round: the system saves the screen's state and starts it afresh with that state.
        android.os.Bundle state = new android.os.Bundle();
        // State is saved from the first activity and a new one is set up with it, as the system
        // does when the screen is turned.
        new android.app.Instrumentation().callActivityOnSaveInstanceState(settings, state);
        SettingsActivity turned = org.robolectric.Robolectric.buildActivity(SettingsActivity.class, settings.getIntent())
                .setup(state).get();
        // Exactly one SettingsFragment after the restore: setting up with saved state must not add
        // a second fragment on top of the restored one.
        assertEquals(1, turned.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SettingsActivity.SettingsFragment).count());
    }
}
