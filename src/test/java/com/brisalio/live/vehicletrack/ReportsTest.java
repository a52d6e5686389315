/*
 * Robolectric tests of the three report screens, run against TrackingServer's seeded data: setUp
 * signs in and holds until the stored device list is no longer "[]", so every test starts with
 * vehicles to report on. Each test reaches its screen through a drawer item or a vehicle's
 * bottom-sheet entry, then changes vehicle, report type or date range from the toolbar. A reload
 * is detected by keeping the list's current adapter and comparing by identity after the action, so
 * these checks rely on each reply setting a new adapter. Rows are read only after rows() forces a
 * measure and layout, because a RecyclerView has no children until it is laid out.
 */
package com.brisalio.live.vehicletrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import trackingserver.TrackingServer;

/** The report screens: daily report (drawer), trip report and vehicle activity (a vehicle's bottom sheet). */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Vehicle titles exactly as the seeded data names them; they are compared with toolbar titles,
     * row text and bottom-sheet rows by equals.
     */
    private static final String VAN = "KA01 AB 1201 Service Van";
    private static final String BUS = "KA01 CD 3402 School Bus";
    private static final String AMBULANCE = "KA01 NP 4507 Ambulance";
    private static final String REEFER = "KA04 LM 2306 Reefer Truck";
    /**
     * Shape of the daily report's date column; LocalDate.parse with it fails the test on any other
     * shape.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * Shape of trip start and end times; parsing with it checks the format and gives values for
     * the order checks.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    /**
     * Set again by setUp for each test; every helper reads the toolbar, dialogs and fragments
     * through it.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        home = AppHost.signIn();
        UserLocalStore store = new UserLocalStore(home);
        // Devices arrive after sign-in; until then the report screens have no vehicle to show.
        AppHost.idleUntil(() -> !store.getJsonStringDevices().equals("[]"));
    }

    // ---- daily report ----

    @Test
    public void dailyReportListsDaysAndFollowsVehicleTypeAndDates() {
        drawer(R.id.nav_distance_summary);
        RecyclerView list = list(R.id.recyclerview);
        // The adapter is set only once the report reply is handled, so rows read earlier would be
        // empty.
        AppHost.idleUntil(() -> list.getAdapter() != null);
        // With no vehicle picked, the daily report opens on VAN.
        assertEquals(VAN, home.getTitle().toString());
        assertEquals("Daily Kms Report", subtitle());
        List<View> rows = rows(list);
        // At least two days with data, so the loop below checks more than one row.
        assertTrue(rows.size() >= 2);
        for (View row : rows) {
            assertEquals(VAN, AppHost.text(row, R.id.tv_vehicleName));
            // Distance as digits, a dot, two decimals and " Kms", for example "12.40 Kms".
            assertTrue(AppHost.text(row, R.id.tv_title).matches("\\d+\\.\\d\\d Kms"));
            // No assert needed: parse throws on a wrong shape, which fails the test.
            LocalDate.parse(AppHost.text(row, R.id.tv_report_date), DAY);
        }

        // The search field picks the vehicle and loads its rows; the next report type reloads them.
        RecyclerView.Adapter<?> van = list.getAdapter();
        pickVehicle(BUS);
        assertEquals(BUS, home.getTitle().toString());
        // Picking a suggestion also collapses the search action.
        assertFalse(AppHost.toolbarItem(home, R.id.action_search).isActionViewExpanded());
        AppHost.idleUntil(() -> list.getAdapter() != van);
        assertEquals(BUS, AppHost.text(rows(list).get(0), R.id.tv_vehicleName));
        RecyclerView.Adapter<?> before = list.getAdapter();
        AppHost.tapToolbarItem(home, R.id.action_report_type);
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the type dialog is the Ignition On report; a null view still reaches the
        // list's item click listener.
        types.getListView().performItemClick(null, 1, 1);
        AppHost.idleUntil(() -> list.getAdapter() != before);
        assertFalse(types.isShowing());
        assertEquals("Ignition On Report", subtitle());
        // The chosen type is stored under its key, which the reopen at the end of the test reads
        // back.
        assertEquals("engineOn", new UserLocalStore(home).getLastReportType());
        rows = rows(list);
        assertEquals(BUS, AppHost.text(rows.get(0), R.id.tv_vehicleName));
        // Hours appear only from one hour up, so both "02 Hours 05 Minutes" and "45 Minutes"
        // match.
        assertTrue(AppHost.text(rows.get(0), R.id.tv_title).matches("(\\d\\d Hours )?\\d\\d Minutes"));

        // One day's range gives that day's row only.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // Kept before the date pick so the wait below sees the reply to this range, not the type
        // change.
        RecyclerView.Adapter<?> typed = list.getAdapter();
        AppHost.tapToolbarItem(home, R.id.action_start_end_dates);
        // The two picks give the range's start and end; the same day for both narrows it to one
        // day.
        AppHost.pickDate(yesterday);
        AppHost.pickDate(yesterday);
        AppHost.idleUntil(() -> list.getAdapter() != typed);
        rows = rows(list);
        assertEquals(1, rows.size());
        assertEquals(DAY.format(yesterday), AppHost.text(rows.get(0), R.id.tv_report_date));
        assertEquals(BUS, AppHost.text(rows.get(0), R.id.tv_vehicleName));

        // A range without rows empties the list.
        emptyRange();
        // emptyRange has already waited for the report's toast, so the list is read after the
        // empty reply.
        assertTrue(rows(list).isEmpty());

        // The stored type comes back when the screen opens again.
        drawer(R.id.nav_distance_summary);
        // A fresh screen would show Daily Kms Report; the subtitle proves the stored type was read
        // back.
        assertEquals("Ignition On Report", subtitle());
    }

    // ---- trip report ----

    @Test
    public void tripReportShowsTripsInBothTabs() {
        sheet(VAN, "Vehicle Movement Report");
        assertEquals(VAN, home.getTitle().toString());
        RecyclerView graph = list(R.id.recyclerview);
        RecyclerView text = list(R.id.recyclerviewtext);
        // The trip screen has no adapter check here; the progress bar going to GONE marks the
        // first reply as handled.
        AppHost.idleUntil(() -> home.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        LocalDate today = LocalDate.now();
        RecyclerView.Adapter<?> before = graph.getAdapter();
        AppHost.tapToolbarItem(home, R.id.action_start_end_dates);
        AppHost.pickDate(today.minusDays(3));
        AppHost.pickDate(today);
        // Three days back to today, so trips from the last days are included.
        AppHost.idleUntil(() -> graph.getAdapter() != before);
        List<View> graphRows = rows(graph);
        assertFalse(graphRows.isEmpty());
        assertEquals("1", AppHost.text(graphRows.get(0), R.id.txt_Tripcount));

        // Switches to the text tab, which hides the graph list.
        home.findViewById(R.id.text_Text).performClick();
        assertEquals(View.GONE, graph.getVisibility());
        assertEquals(View.VISIBLE, text.getVisibility());
        List<View> textRows = rows(text);
        // Both tabs list the same trips in the same order, which the loop below relies on when
        // pairing rows by index.
        assertEquals(graphRows.size(), textRows.size());
        double total = 0;
        for (View t : textRows) {
            // The unit is stripped to sum the values, for example "12.40 Kms" and "3.05 Kms" give
            // 15.45.
            total += Double.parseDouble(AppHost.text(t, R.id.distance).replace(" Kms", ""));
        }
        // The total is formatted with %.2f in the default locale, so the sum of the rounded row
        // values must equal the screen's figure exactly.
        assertEquals("Total Distance: " + String.format("%.2f", total) + " Kms", AppHost.text(home.getWindow().getDecorView(), R.id.text_totalDistance));
        for (int i = 0; i < textRows.size(); i++) {
            View t = textRows.get(i);
            View g = graphRows.get(i);
            assertEquals("Trip #" + (i + 1), AppHost.text(t, R.id.tripNumber));
            // The graph tab's title, duration and subtitle must match the text tab's distance,
            // duration and end address of the same trip.
            assertEquals(AppHost.text(g, R.id.item_title), AppHost.text(t, R.id.distance));
            assertEquals(AppHost.text(g, R.id.text_timeDuration), AppHost.text(t, R.id.duration));
            assertEquals(AppHost.text(g, R.id.item_subtitle), AppHost.text(t, R.id.endAddress));
            assertTrue(AppHost.text(t, R.id.distance).matches("\\d+\\.\\d\\d Kms"));
            assertFalse(AppHost.text(t, R.id.startAddress).isEmpty());
            // Trips start within the picked range and end after they start.
            LocalDateTime start = LocalDateTime.parse(AppHost.text(t, R.id.startdate), TIME);
            // A trip is listed for the range it starts in; its start day may not be before the
            // first picked day.
            assertFalse(start.toLocalDate().isBefore(today.minusDays(3)));
            assertFalse(LocalDateTime.parse(AppHost.text(t, R.id.enddate), TIME).isBefore(start));
        }

        // A range without trips empties the list and its total.
        emptyRange();
        assertTrue(rows(text).isEmpty());
        // The total label is cleared too, not left at the previous range's sum.
        assertEquals("", AppHost.text(home.getWindow().getDecorView(), R.id.text_totalDistance));
    }

    // ---- vehicle activity ----

    @Test
    public void vehicleActivityListsTheDaysEvents() {
        sheet(AMBULANCE, "Vehicle Activity");
        RecyclerView list = list(R.id.recyclerview);
        AppHost.idleUntil(() -> home.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(AMBULANCE, home.getTitle().toString());
        // The activity screen opens on today's events before any date is picked.
        assertEquals("Todays Events", subtitle());
        // Seeded SOS time in epoch seconds, turned into a day in the default zone so it can be
        // compared with LocalDate.now().
        long sos = sosTime();
        LocalDate sosDay = Instant.ofEpochSecond(sos).atZone(ZoneId.systemDefault()).toLocalDate();
        // Seeded two minutes before reset: today's list has it unless the day has just begun.
        assertEquals(sosDay.equals(LocalDate.now()), names(list).contains("SOS Pressed"));

        pickEventDay(list, sosDay);
        // The subtitle shows the day in LocalDate's ISO form.
        assertEquals("Events on " + sosDay, subtitle());
        List<String> names = names(list);
        // If SOS Pressed were missing, indexOf gives -1 and get throws, which also fails the test.
        View row = rows(list).get(names.indexOf("SOS Pressed"));
        // The row's time must equal the app's own formatting of the same epoch seconds.
        assertEquals(Utils.getDateTime(sos), AppHost.text(row, R.id.tv_report_date));
        assertFalse(AppHost.text(row, R.id.tv_address).isEmpty());
        assertFalse(names.contains("Power Cut"));
    }

    @Test
    public void dayOrVehicleWithoutEventsShowsEmptyList() {
        sheet(AMBULANCE, "Vehicle Activity");
        RecyclerView list = list(R.id.recyclerview);
        AppHost.idleUntil(() -> home.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        LocalDate sosDay = Instant.ofEpochSecond(sosTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        pickEventDay(list, sosDay);
        assertTrue(names(list).contains("SOS Pressed"));

        // Clears earlier toasts so the one checked comes from this pick.
        ShadowToast.reset();
        AppHost.tapToolbarItem(home, R.id.action_start_end_dates);
        // A week before the SOS day has no events, so one pick empties the list and raises the
        // toast.
        AppHost.pickDate(sosDay.minusDays(7));
        assertEquals("No Daily activities found!", AppHost.waitForToast());
        assertTrue(names(list).isEmpty());

        // A vehicle with no events today does not show the Ambulance's events either.
        pickEventDay(list, sosDay);
        home.onBackPressed();
        ShadowToast.reset();
        sheet(REEFER, "Vehicle Activity");
        assertEquals("No Daily activities found!", AppHost.waitForToast());
        // The list is looked up again because opening the sheet entry shows a new fragment.
        assertTrue(names(list(R.id.recyclerview)).isEmpty());
    }

    // ---- helpers ----

    private static long sosTime() {
        // lastHelpMeTime is read straight from the server's device map; the cast through Number
        // accepts any boxed numeric type.
        return ((Number) TrackingServer.device("358735070000033").get("lastHelpMeTime")).longValue();
    }

    /** Picks a range a year back, which has no rows, and waits for the report's toast. */
    private void emptyRange() {
        ShadowToast.reset();
        AppHost.tapToolbarItem(home, R.id.action_start_end_dates);
        AppHost.pickDate(LocalDate.now().minusYears(1));
        AppHost.pickDate(LocalDate.now().minusYears(1));
        // The daily report and the trip report both raise this same text for an empty range.
        assertEquals("No Trip Data found for today!", AppHost.waitForToast());
    }

    /**
     * The activity screen takes a single day, so one pick, unlike the two a report range needs,
     * triggers the reload.
     */
    private void pickEventDay(RecyclerView list, LocalDate day) {
        RecyclerView.Adapter<?> before = list.getAdapter();
        AppHost.tapToolbarItem(home, R.id.action_start_end_dates);
        AppHost.pickDate(day);
        AppHost.idleUntil(() -> list.getAdapter() != before);
    }

    private Fragment shown() {
        // Null until the first fragment transaction has put a fragment in content_frame.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private RecyclerView list(int id) {
        // getView is null before the fragment has built its view; drawer and sheet wait for it
        // before any call here.
        return shown().getView().findViewById(id);
    }

    private String subtitle() {
        CharSequence s = home.getSupportActionBar().getSubtitle();
        // A null subtitle comes back as null rather than throwing on toString.
        return s == null ? null : s.toString();
    }

    private void drawer(int id) {
        AppHost.selectDrawerItem(home, id);
        // Both checks are needed: the fragment is added before its view exists.
        AppHost.idleUntil(() -> shown() != null && shown().getView() != null);
    }

    /** Opens the vehicle list, then the named vehicle's bottom sheet, and taps the entry. */
    private void sheet(String vehicle, String entry) {
        drawer(R.id.nav_vehicle_status);
        View row = null;
        // Every row is scanned and the last match is kept; a name not in the list leaves row null
        // and the click below throws.
        for (View r : rows(list(R.id.recyclerview))) {
            if (AppHost.text(r, R.id.vehicleName).equals(vehicle)) {
                row = r;
            }
        }
        // The row's more menu opens the dialog that ShadowDialog reports as the latest.
        row.findViewById(R.id.more_menu).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((View) AppHost.findText(dialog.getWindow().getDecorView(), entry).getParent()).performClick();
        // Holds until the vehicle list has been replaced by the entry's screen and that screen has
        // a view.
        AppHost.idleUntil(() -> !(shown() instanceof VehicleSummaryFragment) && shown().getView() != null);
    }

    /** Taps the search action, then the field, and picks the vehicle from the drop-down. */
    private void pickVehicle(String name) {
        MenuItem search = AppHost.tapToolbarItem(home, R.id.action_search);
        AutoCompleteTextView field = ((SearchView) search.getActionView()).findViewById(R.id.search_src_text);
        field.performClick();
        // The drop-down has no rows to tap until the popup shows.
        AppHost.idleUntil(field::isPopupShowing);
        // A tap on a drop-down row (the popup's own list, which the field does not expose).
        ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        // Only rows the popup has laid out are checked, and the text must match the name exactly.
        for (int i = 0; i < dropDown.getChildCount(); i++) {
            if (((TextView) dropDown.getChildAt(i)).getText().toString().equals(name)) {
                // The click passes the row's own view, position and id, as a real tap on the list
                // does.
                dropDown.performItemClick(dropDown.getChildAt(i), i, dropDown.getItemIdAtPosition(i));
            }
        }
        AppHost.idleUntil(() -> true);
    }

    /** Lays the list out tall enough for every row and returns the rows. */
    private static List<View> rows(RecyclerView list) {
        // Width fixed at 1080 px and height at 100000 px, so every row of these short lists is
        // laid out; rows past that height would be missing.
        int width = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        list.measure(width, View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<View> rows = new ArrayList<>();
        // getChildCount counts only laid-out children, which the forced layout above makes all
        // rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            // Each event or report row shows its name in tv_title.
            names.add(AppHost.text(row, R.id.tv_title));
        }
        return names;
    }
}
