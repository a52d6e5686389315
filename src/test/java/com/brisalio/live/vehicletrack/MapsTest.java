/*
 * Runs Robolectric tests of the live, group and history map screens: each test selects a drawer
 * item on a signed-in HomeActivity, takes the GoogleMap from the fragment's MapView, and checks
 * markers, polylines, camera, sheet texts and toasts against the device records that
 * TrackingServer serves. setUp signs in and waits until the device list is saved locally, and
 * tearDown removes whatever fragment holds content_frame. Time moves only when the main Looper is
 * idled for a set duration, which is how polls, marker turns and replay steps are made to happen.
 * Private helpers wrap menu taps, the search drop-down, the date and time pickers, and reflection
 * into fragments.
 */
package com.brisalio.live.vehicletrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.brisalio.live.vehicletrack.models.EventHistory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingData;
import trackingserver.TrackingServer;

/** Live, group and history tracking, read back from the Maps stand-in and the screens' views. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    /**
     * Device keys passed to TrackingServer.device; VAN is also the imei that every history point
     * must carry in assertVansPointsSince.
     */
    private static final String VAN = "358735070000011";
    private static final String AMBULANCE = "358735070000033";
    /**
     * Tolerance in degrees, applied to latitude and longitude separately by assertNear: an
     * expected 12.93450 accepts anything from 12.93440 to 12.93460.
     */
    private static final double NEAR = 1e-4; // a pixel or so at street zoom

    /**
     * home is the signed-in activity that every test drives; store reads what the app saved
     * locally (devices, event history, FCM key).
     */
    private HomeActivity home;
    private UserLocalStore store;

    @Before
    public void setUp() {
        // Each test gets a fresh sign-in, so no screen or preference from an earlier test carries
        // over except through what signIn itself restores.
        home = AppHost.signIn();
        store = new UserLocalStore(home);
        // Waiting for a non-empty device JSON keeps tests from opening a screen before the vehicle
        // list has been fetched and saved.
        AppHost.idleUntil(() -> store.getJsonStringDevices() != null && !store.getJsonStringDevices().isEmpty());
    }

    /** Destroying the screen cancels its 30 s timer, as leaving it for good does. */
    @After
    public void tearDown() {
        // commitNowAllowingStateLoss removes the fragment at once, even after state was saved, so
        // its destroy callbacks run before the test ends.
        Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        home.getSupportFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
    }

    // ---- live tracking ----

    @Test
    public void liveTrackingGlidesToTheFixAndFillsTheSheet() {
        LiveTrackingFragment live = open(R.id.nav_live_track, LiveTrackingFragment.class);
        GoogleMap map = mapOf(live.mMapView);
        // The live screen shows a single vehicle, so exactly one marker means its first fix has
        // been drawn.
        AppHost.idleUntil(() -> map.getMarkers().size() == 1);
        // The van's server record: lastLat/lastLng is where the marker first appears, and lat/lng
        // is where it ends after the glide.
        Map<String, Object> van = TrackingServer.device(VAN);
        Marker marker = map.getMarkers().get(0);
        assertEquals("KA01 AB 1201 Service Van", marker.getTitle());
        // The live marker carries a 120-pixel-wide bitmap, whereas the group screen's markers are
        // checked by resource id.
        assertEquals(120, marker.getIcon().getBitmap().getWidth());
        assertNear(latLng(van, "lastLat", "lastLng"), marker.getPosition());
        // The sheet texts are built from the same record fields, so any change to their wording or
        // units breaks these checks.
        assertEquals("Moving with Speed " + van.get("speed") + " Km/h", AppHost.text(live.getView(), R.id.status));
        assertEquals("Travelled " + van.get("todaysODO") + " Kms today", AppHost.text(live.getView(), R.id.todaysOdo));
        assertEquals(van.get("timestamp"), AppHost.text(live.getView(), R.id.timestamp));

        // Idling 31 s lets the 30 s poll run once; after it, the marker sits on lat/lng and the
        // camera target follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // one glide
        assertNear(latLng(van, "lat", "lng"), marker.getPosition());
        assertNear(marker.getPosition(), map.getCameraPosition().target);

        // The fragment's own map set-up has run: toolbar, traffic and the maximum zoom.
        assertTrue(map.getUiSettings().isMapToolbarEnabled());
        // The zoom limit is compared with zero tolerance, so it must be exactly 17.
        assertEquals(17f, map.getMaxZoomPreference(), 0f);
        assertTrue(map.isTrafficEnabled());
        // Each click on trafficBtn flips traffic, so two clicks take it from on to off and back to
        // on.
        live.getView().findViewById(R.id.trafficBtn).performClick();
        assertFalse(map.isTrafficEnabled());
        live.getView().findViewById(R.id.trafficBtn).performClick();
        assertTrue(map.isTrafficEnabled());
        // Three taps of the map-type action are recorded in turn.
        int[] types = new int[3];
        for (int i = 0; i < 3; i++) {
            menuAction(R.id.action_map_type);
            types[i] = map.getMapType();
        }
        // 2, 3 and 1 are GoogleMap's MAP_TYPE_SATELLITE, MAP_TYPE_TERRAIN and MAP_TYPE_NORMAL, so
        // the action cycles satellite, terrain, normal, starting from normal.
        assertArrayEquals(new int[]{2, 3, 1}, types);
    }

    @Test
    public void liveSearchShowsThePickedVehicleAndItsSosShares() {
        LiveTrackingFragment live = open(R.id.nav_live_track, LiveTrackingFragment.class);
        GoogleMap map = mapOf(live.mMapView);
        AppHost.idleUntil(() -> map.getMarkers().size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the van's marker has turned
        // The cab's ignition is off: its marker is put down at once, turned to the reported heading.
        menuAction(R.id.livetrack_action_search);
        pick("Cab");
        // A title change with still one marker shows that picking a vehicle replaces the previous
        // marker rather than adding one.
        AppHost.idleUntil(() -> "KA05 GH 7804 City Cab".equals(home.getTitle()) && map.getMarkers().size() == 1);
        menuAction(R.id.livetrack_action_search);
        pick("Amb");
        // Picking the ambulance raises an alert dialog; the test waits for it before checking the
        // map.
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("KA01 NP 4507 Ambulance", home.getTitle());
        assertEquals(1, map.getMarkers().size());
        assertEquals("KA01 NP 4507 Ambulance", map.getMarkers().get(0).getTitle());
        Map<String, Object> ambulance = TrackingServer.device(AMBULANCE);
        // The ambulance, like the van, is first placed at its lastLat/lastLng.
        assertNear(latLng(ambulance, "lastLat", "lastLng"), map.getMarkers().get(0).getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the marker turns toward its bearing
        // After a second of idling the rotation must be within 1 degree of the record's heading.
        assertEquals(((Number) ambulance.get("heading")).floatValue(), map.getMarkers().get(0).getRotation(), 1f);

        AlertDialog sos = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SOS Pressed", shadowOf(sos).getTitle());
        assertTrue(shadowOf(sos).getMessage().toString().startsWith("Vehicle KA01 NP 4507 Ambulance SOS Pressed."));
        // Tapping the dialog's positive button starts a share chooser rather than a direct send.
        press(sos);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("SOS Vehicle Location  (KA01 NP 4507 Ambulance)"));
        // The shared text holds the current fix as lat,lng, joined by a comma with no space.
        assertTrue(text, text.contains(ambulance.get("lat") + "," + ambulance.get("lng")));
    }

    /** Back from another screen, the map's view is made anew: it polls again, on one timer only. */
    @Test
    public void liveAndGroupBackFromAnotherScreenPollOnTheNewMapWithOneTimer() throws Exception {
        // One group marker per vehicle the server lists, so this count is what the group map must
        // reach.
        int vehicles = TrackingServer.vehicles().size();
        LiveTrackingFragment live = open(R.id.nav_live_track, LiveTrackingFragment.class);
        GoogleMap first = mapOf(live.mMapView);
        AppHost.idleUntil(() -> first.getMarkers().size() == 1);
        // The live timer is captured now so it can be compared with the one running after the
        // return.
        Timer liveTimer = timerOf(live);
        GroupTrackingFragment group = open(R.id.nav_grouplive_track, GroupTrackingFragment.class);
        GoogleMap groupMap = mapOf(group.mMapView);
        AppHost.idleUntil(() -> groupMap.getMarkers().size() == vehicles);
        // Back pops the group screen, so the live fragment's view is rebuilt and attached again.
        home.onBackPressed();
        AppHost.idleUntil(() -> live.getView() != null && live.getView().isAttachedToWindow());
        // The rebuilt MapView hands out its own GoogleMap; a marker appearing on it proves that
        // polling has resumed on the new map.
        GoogleMap second = mapOf(live.mMapView);
        AppHost.idleUntil(() -> second.getMarkers().size() == 1);
        assertNotSame(liveTimer, timerOf(live));
        // The old Timer must be cancelled and a different instance installed, so only one timer
        // polls.
        assertCancelled(liveTimer);

        // The same round trip is repeated for the group screen, this time leaving through the live
        // screen.
        group = open(R.id.nav_grouplive_track, GroupTrackingFragment.class);
        GoogleMap groupFirst = mapOf(group.mMapView);
        AppHost.idleUntil(() -> groupFirst.getMarkers().size() == vehicles);
        Timer groupTimer = timerOf(group);
        open(R.id.nav_live_track, LiveTrackingFragment.class);
        home.onBackPressed();
        // group is reassigned above, so the lambda needs this effectively final copy.
        GroupTrackingFragment back = group;
        AppHost.idleUntil(() -> back.getView() != null && back.getView().isAttachedToWindow());
        GoogleMap groupSecond = mapOf(group.mMapView);
        AppHost.idleUntil(() -> groupSecond.getMarkers().size() == vehicles);
        assertNotSame(groupTimer, timerOf(group));
        assertCancelled(groupTimer);
    }

    // ---- group tracking ----

    @Test
    public void groupTrackingDrawsEveryVehicleAndOpensItsSheet() throws Exception {
        GroupTrackingFragment group = open(R.id.nav_grouplive_track, GroupTrackingFragment.class);
        GoogleMap map = mapOf(group.mMapView);
        int vehicles = TrackingServer.vehicles().size();
        AppHost.idleUntil(() -> map.getMarkers().size() == vehicles);
        // The subtitle reads "Updated ..." once a fetch has been shown.
        assertTrue(String.valueOf(home.getSupportActionBar().getSubtitle()).startsWith("Updated "));
        // The visible region is read once, after all markers are drawn; each marker must lie
        // inside it, so the camera frames every vehicle.
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        for (TrackingData.Vehicle v : TrackingServer.vehicles()) {
            Map<String, Object> device = TrackingServer.device(v.imei);
            Marker m = markerTitled(map, v.vehicleName);
            assertNear(latLng(device, "lat", "lng"), m.getPosition());
            // The tolerance is tight because group markers are given the heading directly, with no
            // turn to wait for.
            assertEquals(((Number) device.get("heading")).floatValue(), m.getRotation(), 0.01f);
            // The expected icon is computed the same way the screen does: equipment type, ignition
            // on when acc_status is 1, and status_idx.
            assertEquals(Utils.getLiveTrackingIcon(v.equipmentType, ((Number) device.get("acc_status")).intValue() == 1,
                    ((Number) device.get("status_idx")).intValue()), m.getIcon().getResourceId());
            assertTrue(v.vehicleName, visible.contains(m.getPosition()));
        }

        map.performMarkerClick(markerTitled(map, "KA01 NP 4507 Ambulance"));
        // A second of idling lets the bottom sheet finish expanding before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the sheet slides up
        View sheet = group.getView().findViewById(R.id.group_bottom_sheet);
        Map<String, Object> ambulance = TrackingServer.device(AMBULANCE);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertEquals("KA01 NP 4507 Ambulance", AppHost.text(sheet, R.id.vehicleName));
        assertEquals(ambulance.get("timestamp"), AppHost.text(sheet, R.id.timestamp));
        assertEquals("Travelled " + ambulance.get("todaysODO") + " Kms today", AppHost.text(sheet, R.id.todaysOdo));
        assertEquals(ambulance.get("address"), AppHost.text(sheet, R.id.address));
        assertEquals("Moving", AppHost.text(sheet, R.id.status));

        // The server renames the van; the next run of the 30 s timer's task redraws it.
        TrackingServer.vehicle(VAN).vehicleName = "KA01 AB 1201 Renamed Van";
        // Calling the private updateLiveVehicleData through reflection runs the timer's work now
        // instead of waiting 30 s.
        Method refresh = GroupTrackingFragment.class.getDeclaredMethod("updateLiveVehicleData");
        refresh.setAccessible(true);
        refresh.invoke(group);
        AppHost.idleUntil(() -> map.getMarkers().stream().anyMatch(m -> "KA01 AB 1201 Renamed Van".equals(m.getTitle())));
        // The marker count is unchanged, so the refresh redraws the vehicles instead of adding
        // markers next to the old ones.
        assertEquals(vehicles, map.getMarkers().size());

        menuAction(R.id.action_map_type);
        // The first tap on the group screen also lands on satellite, the same first step as on the
        // live screen.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    // ---- history ----

    @Test
    public void historyFromTheSpinnerDrawsTheRouteAndReplaysIt() {
        HistoryTrackingFragment hist = open(R.id.nav_map_history, HistoryTrackingFragment.class);
        View view = hist.getView();
        GoogleMap map = mapOf(hist.mMapView);
        ((Spinner) view.findViewById(R.id.eventReportDays)).setSelection(1); // Last 2 Hours
        // The request time in seconds is taken before the click, so the range the screen asks for
        // starts no earlier than asked minus two hours.
        long asked = System.currentTimeMillis() / 1000;
        view.findViewById(R.id.generateReportButton).performClick();
        AppHost.idleUntil(() -> map.getPolylines().size() == 1);
        // The events are parsed from the stored JSON, which is the list the screen drew.
        List<EventHistory> events = storedEvents();
        int n = events.size();
        // More than two points guarantees there are in-between markers for the markers button to
        // toggle.
        assertTrue(n > 2);
        // The bound is two hours plus a minute of slack before asked: for asked = 1000000 every
        // point must be at 992740 or later.
        assertVansPointsSince(asked - 2 * 3600 - 60, events);
        assertRoute(map, view, events);

        // Markers button: the route markers in between show, then hide again.
        view.findViewById(R.id.fab_main).performClick();
        view.findViewById(R.id.fab_markers).performClick();
        // With in-between markers shown, all n + 2 route markers are visible; a second tap leaves
        // only start and end.
        assertEquals(n + 2, visibleMarkers(map));
        view.findViewById(R.id.fab_markers).performClick();
        assertEquals(2, visibleMarkers(map));

        // Replay: a tracking marker runs along the route and the sheet follows it.
        view.findViewById(R.id.fab_play).performClick();
        Marker tracker = markerTitled(map, "KA01 AB 1201 Service Van");
        // The replay marker takes the vehicle's name as its title and starts on the first point.
        assertNear(new LatLng(events.get(0).getLat(), events.get(0).getLng()), tracker.getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After 20 s it has left the first latitude, and a second polyline holds the path replayed
        // so far.
        assertNotEquals(events.get(0).getLat(), tracker.getPosition().latitude, 1e-6);
        assertEquals(2, map.getPolylines().size());
        Polyline replayed = map.getPolylines().get(1);
        assertTrue(replayed.getPoints().size() > 1);
        assertEquals("KA01 AB 1201 Service Van", AppHost.text(view, R.id.histVehicleName));
        String shownAt = AppHost.text(view, R.id.histDateTime);
        // The sheet must show the datetime of one of the route's points, whichever the replay has
        // reached.
        assertTrue(shownAt, events.stream().anyMatch(e -> e.getDatetime().equals(shownAt)));
        assertTrue(AppHost.text(view, R.id.histOdometer).endsWith(" Kms"));

        view.findViewById(R.id.fab_forward).performClick();
        assertEquals("Replay 2X", ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.replayStopBtn).performClick();
        assertEquals("Replay Stopped", ShadowToast.getTextOfLatestToast());
        // Stopping removes both the replay marker and the replayed line, and swaps the start and
        // stop buttons back.
        assertFalse(map.getMarkers().contains(tracker));
        assertEquals(1, map.getPolylines().size());
        assertEquals(View.VISIBLE, view.findViewById(R.id.replayStartBtn).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.replayStopBtn).getVisibility());
    }

    @Test
    public void historyFromTheDatePickersDrawsThatRangeInPlaceOfTheLastRoute() {
        HistoryTrackingFragment hist = open(R.id.nav_map_history, HistoryTrackingFragment.class);
        GoogleMap map = mapOf(hist.mMapView);
        ((Spinner) hist.getView().findViewById(R.id.eventReportDays)).setSelection(1);
        hist.getView().findViewById(R.id.generateReportButton).performClick();
        AppHost.idleUntil(() -> map.getPolylines().size() == 1);
        // A one-day range drawn after the spinner route must replace it, since only one polyline
        // remains.
        Calendar from = drawRouteSince(hist, map, 1);
        assertEquals(1, map.getPolylines().size());
        List<EventHistory> events = storedEvents();
        // The start dialog's time is taken as offered, 00:00, so the expected start is midnight of
        // that day; leftover milliseconds (0 to 999) drop out in the division by 1000.
        from.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DATE), 0, 0, 0);
        assertVansPointsSince(from.getTimeInMillis() / 1000, events);
        assertRoute(map, hist.getView(), events);

        // A tap on the start marker opens its info window with the point's address.
        Marker start = map.getMarkers().get(0);
        map.performMarkerClick(start);
        // Each route marker's tag holds its index into the event list, which is how its address is
        // found.
        String address = events.get(Integer.parseInt(start.getTag().toString())).getAddress();
        assertFalse(address.isEmpty());
        assertNotNull(AppHost.findText(map.getInfoWindowView(), address));
    }

    @Test
    public void historyRangeWithoutPointsToastsNoEvents() {
        HistoryTrackingFragment hist = open(R.id.nav_map_history, HistoryTrackingFragment.class);
        GoogleMap map = mapOf(hist.mMapView);
        // A single day ten days back is used as a range expected to hold no points.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -10);
        menuAction(R.id.action_start_end_dates);
        chooseRange(day, day);
        AppHost.idleUntil(() -> "No events found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, map.getMarkers().size());
        // On an empty range nothing is drawn: no markers and no route.
        assertEquals(0, map.getPolylines().size());
    }

    @Test
    public void historySearchShowsThePickedVehicleNotTheOneAtThatRow() {
        HistoryTrackingFragment hist = open(R.id.nav_map_history, HistoryTrackingFragment.class);
        GoogleMap map = mapOf(hist.mMapView);
        menuAction(R.id.livetrack_action_search);
        pick("Amb"); // the only row of the filtered list; row 0 of the full list is the van
        AppHost.idleUntil(() -> map.getMarkers().size() == 1);
        Map<String, Object> ambulance = TrackingServer.device(AMBULANCE);
        assertEquals("KA01 NP 4507 Ambulance", home.getTitle());
        assertEquals("KA01 NP 4507 Ambulance", map.getMarkers().get(0).getTitle());
        // The history screen places the picked vehicle at its current lat/lng, not at
        // lastLat/lastLng.
        assertNear(latLng(ambulance, "lat", "lng"), map.getMarkers().get(0).getPosition());
        View view = hist.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.history_ll1).getVisibility());
        assertEquals("KA01 NP 4507 Ambulance", AppHost.text(view, R.id.vehicleName));
        // The history panel words the status as "Running, <speed> Km/h", unlike the live sheet.
        assertEquals("Running, " + ambulance.get("speed") + " Km/h", AppHost.text(view, R.id.status));

        // The password was changed elsewhere: the server refuses the next pick and the screen stays.
        TrackingServer.account().token = "changed elsewhere";
        menuAction(R.id.livetrack_action_search);
        pick("Van");
        // The progress bar going away marks the end of the refused request.
        AppHost.idleUntil(() -> view.findViewById(R.id.progressBar_cyclic).getVisibility() == View.GONE);
        // No marker is left: the ambulance's marker is cleared and none is added for the van.
        assertEquals(0, map.getMarkers().size());
    }

    /** With "Show markers" on, an overspeed point's marker shows while it bounces and hides five seconds later. */
    @Test
    public void historyReplayHidesTheMarkerItBouncedAtAnOverspeed() {
        // commit() writes synchronously, so the preference is in place before the history screen
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("show_markers", true).commit();
        HistoryTrackingFragment hist = open(R.id.nav_map_history, HistoryTrackingFragment.class);
        GoogleMap map = mapOf(hist.mMapView);
        menuAction(R.id.livetrack_action_search);
        pick("Amb");
        AppHost.idleUntil(() -> map.getMarkers().size() == 1);
        // A two-day range is drawn for the ambulance.
        drawRouteSince(hist, map, 2);
        List<EventHistory> events = storedEvents();
        // skip(1) passes over the first point, which is the start marker, and takes the first
        // later point at 60 km/h or more.
        EventHistory fast = events.stream().skip(1).filter(e -> e.getSpeed() >= 60).findFirst().get();
        // Per-point marker titles begin with the point's datetime followed by a newline.
        Marker bounced = map.getMarkers().stream().filter(m -> m.getTitle().startsWith(fast.getDatetime() + "\n")).findFirst().get();
        // Until the replay reaches it, the overspeed marker stays hidden.
        assertFalse(bounced.isVisible());

        hist.getView().findViewById(R.id.replayStartBtn).performClick();
        // Up to 600 steps of 100 ms (60 s of replay) are idled, stopping as soon as the marker
        // shows.
        for (int i = 0; i < 600 && !bounced.isVisible(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("Overspeed > 60", ShadowToast.getTextOfLatestToast());
        assertTrue(bounced.isVisible());
        AppHost.idleUntil(() -> !bounced.isVisible()); // five seconds after the bounce
    }

    // ---- helpers ----

    private <T extends Fragment> T open(int navId, Class<T> type) {
        // Switches screens through the drawer, then waits until content_frame holds a fragment of
        // the wanted class before returning it.
        AppHost.selectDrawerItem(home, navId);
        AppHost.idleUntil(() -> type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /** The GoogleMap the screen's MapView hands out (the same one the screen got). */
    private static GoogleMap mapOf(MapView view) {
        // A one-element array lets the callback lambda store the map, since it cannot assign a
        // local.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        // getMapAsync answers through the main Looper, so the test idles until the callback has
        // run.
        AppHost.idleUntil(() -> map[0] != null);
        return map[0];
    }

    private static Timer timerOf(Fragment fragment) throws Exception {
        // Reads the private field named timer, so the caller gets whichever Timer the fragment
        // holds at that moment.
        Field timer = fragment.getClass().getDeclaredField("timer");
        timer.setAccessible(true);
        return (Timer) timer.get(fragment);
    }

    private static void assertCancelled(Timer timer) {
        // java.util.Timer throws IllegalStateException from schedule once cancelled; on a live
        // timer the call succeeds and the assertion fails.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    /** Taps an item of the action bar's menu. */
    private void menuAction(int id) {
        // Pending main-thread work runs first, so the tap reaches the menu as the current screen
        // left it.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** Types into the open search field and taps the first row of its drop-down (a list on the field's adapter). */
    private void pick(String typed) {
        SearchView.SearchAutoComplete box = home.findViewById(R.id.search_src_text);
        box.setText(typed);
        // The typed text must narrow the suggestions to exactly one row; otherwise the test keeps
        // waiting.
        AppHost.idleUntil(() -> box.getAdapter().getCount() == 1);
        ListView dropDown = new ListView(home);
        // A throwaway ListView on the field's adapter gives the listener an adapter view whose row
        // 0 is the filtered match.
        dropDown.setAdapter(box.getAdapter());
        box.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
    }

    /** Draws the route from daysBack days ago until now through the route button's pickers; returns the start day. */
    private Calendar drawRouteSince(HistoryTrackingFragment hist, GoogleMap map, int daysBack) {
        Calendar from = Calendar.getInstance();
        // The start day is daysBack calendar days before now, at the current time of day;
        // chooseRange uses only its date.
        from.add(Calendar.DATE, -daysBack);
        hist.getView().findViewById(R.id.routeMapBtn).performClick();
        chooseRange(from, Calendar.getInstance());
        // Waits until the events are stored and a route is drawn, so callers can read both.
        AppHost.idleUntil(() -> !store.getJsonStringEventHistory().isEmpty() && !map.getPolylines().isEmpty());
        return from;
    }

    /** Answers the start date, start time, end date and end time dialogs. */
    private void chooseRange(Calendar from, Calendar to) {
        // Each end of the range takes a date dialog and then a time dialog, first for from and
        // then for to.
        for (Calendar day : new Calendar[]{from, to}) {
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
            press(date);
            press((TimePickerDialog) ShadowDialog.getLatestDialog()); // as offered: 00:00, then 23:59
        }
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    private List<EventHistory> storedEvents() {
        // A TypeToken carries the generic List<EventHistory> type that Gson needs to parse the
        // stored JSON.
        return new Gson().fromJson(store.getJsonStringEventHistory(), new TypeToken<List<EventHistory>>() {
        }.getType());
    }

    /** What the server sent: the van's points from the start of the range, oldest first. */
    private static void assertVansPointsSince(long start, List<EventHistory> events) {
        for (int i = 0; i < events.size(); i++) {
            assertEquals(VAN, events.get(i).getImei());
            assertTrue(events.get(i).getTimestamp() >= start);
            // Timestamps must strictly increase, so no point repeats and the list runs oldest
            // first.
            assertTrue(i == 0 || events.get(i).getTimestamp() > events.get(i - 1).getTimestamp());
        }
    }

    /** Start, end and per-point markers, the red line through the points, and the distances. */
    private static void assertRoute(GoogleMap map, View view, List<EventHistory> events) {
        int n = events.size();
        EventHistory first = events.get(0);
        EventHistory last = events.get(n - 1);
        List<Marker> markers = map.getMarkers();
        // The n + 2 markers with the snippet "dir" are the per-point markers plus start and end;
        // index 0 is the start.
        assertEquals(n + 2, markers.stream().filter(m -> "dir".equals(m.getSnippet())).count());
        assertEquals(R.mipmap.start_point, markers.get(0).getIcon().getResourceId());
        assertTrue(markers.get(0).getTitle().startsWith("Start Point\n" + first.getDatetime()));
        assertNear(new LatLng(first.getLat(), first.getLng()), markers.get(0).getPosition());
        Marker end = markers.stream().filter(m -> m.getTitle().startsWith("End Point")).findFirst().get();
        assertNear(new LatLng(last.getLat(), last.getLng()), end.getPosition());
        assertEquals(2, visibleMarkers(map));
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertNear(new LatLng(first.getLat(), first.getLng()), line.get(0));
        assertNear(new LatLng(last.getLat(), last.getLng()), line.get(line.size() - 1));
        // Trip distance is the last odometer minus the first, to two decimals: 1532.40 minus
        // 1520.15 gives "Trip: 12.25 Kms".
        assertEquals(String.format(Locale.getDefault(), "Trip: %.2f Kms", last.getOdometer() - first.getOdometer()),
                AppHost.text(view, R.id.tripDistance));
        assertEquals(String.format(Locale.getDefault(), "Odo: %.2f Kms", last.getOdometer()),
                AppHost.text(view, R.id.odometerDistance));
        assertEquals(View.VISIBLE, view.findViewById(R.id.replayStartBtn).getVisibility());
    }

    private static long visibleMarkers(GoogleMap map) {
        // Counts only markers shown on the map, which is how hidden in-between markers are told
        // apart.
        return map.getMarkers().stream().filter(Marker::isVisible).count();
    }

    private static Marker markerTitled(GoogleMap map, String title) {
        // get() throws when no marker has that title, which fails the test.
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    private static LatLng latLng(Map<String, Object> device, String lat, String lng) {
        // Values are cast to Number so the record may hold its coordinates as any numeric type.
        return new LatLng(((Number) device.get(lat)).doubleValue(), ((Number) device.get(lng)).doubleValue());
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, NEAR);
        assertEquals(expected.longitude, actual.longitude, NEAR);
    }
}
