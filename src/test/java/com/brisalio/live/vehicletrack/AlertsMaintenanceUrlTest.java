/*
 * Runs the signed-in app through the Set Alerts, maintenance list, maintenance form and tracking
 * URL screens, acting on views as a user would. Each test checks both the toast shown and the
 * records held by the in-process TrackingServer. setUp waits until the device list has been
 * stored, because every test reaches its screen from that vehicle list. Helpers find list rows by
 * scrolling, pick entries from bottom sheets, and fetch server records by short name. Steps that
 * must happen before a reply is handled, or that change server data, hold the TrackingServer class
 * lock.
 */
package com.brisalio.live.vehicletrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingData;
import trackingserver.TrackingServer;

/**
 * Robolectric runs the Android views and dialogs on the JVM. ShadowToast and ShadowDialog expose
 * the latest toast and dialog to the checks.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsMaintenanceUrlTest {
    /**
     * The van's imei. serverAlert looks up alerts under it, and the URL test expects it on a link
     * made without choosing a vehicle.
     */
    private static final String VAN = "358735070000011";
    /**
     * The text shown in the vehicle list, used to find the van's row.
     */
    private static final String VAN_NAME = "KA01 AB 1201 Service Van";

    private HomeActivity home;

    @Before
    public void setUp() {
        // The stored devices JSON must be longer than two characters. That rules out null and also
        // an empty array "[]", which is two characters long.
        home = AppHost.signIn();
        UserLocalStore store = new UserLocalStore(home);
        AppHost.idleUntil(() -> store.getJsonStringDevices() != null && store.getJsonStringDevices().length() > 2);
    }

    // ---- set alerts ----

    @Test
    public void setAlertsSavesTogglesAndFilters() {
        openFromVehicleSheet(VAN_NAME, "Set Alerts");
        assertTrue(fragment() instanceof SetAlertsFragment);
        // Rows are found by their short-name label, so this stays valid whatever the row's
        // position.
        View overSpeed = row("Over Speed", R.id.tv_shortName);

        ((EditText) overSpeed.findViewById(R.id.tv_dataValue)).setText("75");
        ((EditText) overSpeed.findViewById(R.id.tv_mobile)).setText("9000000001");
        ((CheckBox) overSpeed.findViewById(R.id.chk_email)).setChecked(true);
        // The reset makes waitForToast report the toast this click caused, not one left over from
        // an earlier step.
        ShadowToast.reset();
        overSpeed.findViewById(R.id.btn_save).performClick();
        assertEquals("Over Speed alert saved successfully!", AppHost.waitForToast());
        // The record is read straight from the server, so the assertions check what was sent
        // rather than what the screen shows.
        TrackingData.Alert saved = serverAlert("over_speed");
        assertEquals(75, saved.dataValue);
        assertEquals("9000000001", saved.notifyMobiles);
        // A checked email box is stored as 1.
        assertEquals(1, saved.email);

        ShadowToast.reset();
        row("AC Misuse", R.id.tv_shortName).findViewById(R.id.is_active).performClick();
        assertEquals("AC Misuse alert enabled", AppHost.waitForToast());
        assertEquals("Yes", serverAlert("ac_misuse").isActive);

        ShadowToast.reset();
        row("Idle Time", R.id.tv_shortName).findViewById(R.id.whatsapp).performClick();
        assertEquals("WhatsApp enabled for Idle Time alert", AppHost.waitForToast());
        assertEquals(1, serverAlert("idle_time").whatsapp);

        // The next alerts fetch shows the saved values.
        home.onBackPressed();
        // The test waits for the summary screen because openFromVehicleSheet opens the drawer only
        // when the summary is not already showing.
        AppHost.idleUntil(() -> fragment() instanceof VehicleSummaryFragment);
        openFromVehicleSheet(VAN_NAME, "Set Alerts");
        assertEquals("75", AppHost.text(row("Over Speed", R.id.tv_shortName), R.id.tv_dataValue));
        assertEquals(home.getString(R.string.enabled), AppHost.text(row("AC Misuse", R.id.tv_shortName), R.id.is_active));

        // Refresh fetches again: a value changed on the server shows, and the progress bar goes.
        synchronized (TrackingServer.class) {
            // The server's value is changed under the same class lock the tests hold around
            // server-facing steps, so only a fresh fetch can bring 90 to the screen.
            serverAlert("over_speed").dataValue = 90;
        }
        AppHost.tapToolbarItem(home, R.id.action_refresh);
        AppHost.idleUntil(() -> "90".equals(AppHost.text(row("Over Speed", R.id.tv_shortName), R.id.tv_dataValue)));
        assertEquals(View.GONE, home.findViewById(R.id.progressBar).getVisibility());

        // A card bound to Over Speed and then to Ignition On/Off saves Ignition's own data value.
        RecyclerView.Adapter adapter = recycler().getAdapter();
        // One hand-made holder is bound first to position 0 (Over Speed, 90) and then to position
        // 3 (Ignition On/Off). Saving must send the alert bound last, so ignition_on_off keeps 0
        // instead of taking 90.
        RecyclerView.ViewHolder card = adapter.createViewHolder(recycler(), 0);
        adapter.bindViewHolder(card, 0);
        assertEquals("90", AppHost.text(card.itemView, R.id.tv_dataValue));
        adapter.bindViewHolder(card, 3);
        ShadowToast.reset();
        card.itemView.findViewById(R.id.btn_save).performClick();
        assertEquals("Ignition On/Off alert saved successfully!", AppHost.waitForToast());
        assertEquals(0, serverAlert("ignition_on_off").dataValue);

        ((SearchView) AppHost.tapToolbarItem(home, R.id.action_search).getActionView()).setQuery("speed", false);
        RecyclerView list = recycler();
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void setAlertsEarlySearchEmptyValueAndLateReply() {
        // Text typed in the search before the alerts have come leaves the list to load.
        drawer(R.id.nav_vehicle_status);
        SearchView search;
        // Opening the screen and typing the query both happen while the lock is held, so the query
        // is set before the alerts reply is handled.
        synchronized (TrackingServer.class) {
            openFromVehicleSheet(VAN_NAME, "Set Alerts");
            search = (SearchView) AppHost.tapToolbarItem(home, R.id.action_search).getActionView();
            search.setQuery("idle", false);
        }
        // Every server alert must show even though "idle" was typed early.
        int all = TrackingServer.alerts(VAN).size();
        RecyclerView list = recycler();
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == all);

        // Save with the speed limit cleared asks for it and sends nothing.
        View overSpeed = row("Over Speed", R.id.tv_shortName);
        ((EditText) overSpeed.findViewById(R.id.tv_dataValue)).setText("");
        // An empty value gives a toast naming the missing field.
        assertEquals("Please enter " + home.getString(R.string.data_value_title_overspeed), clickForToast(overSpeed.findViewById(R.id.btn_save)));
        // The server still holds the 60 it had before, which shows the save with an empty value
        // sent nothing.
        assertEquals(60, serverAlert("over_speed").dataValue);

        // A switch's reply that comes after a filter updates the alert that was switched.
        ShadowToast.reset();
        // The switch is tapped and the list filtered down to one row while the lock is held. Its
        // reply therefore arrives after the row positions have changed.
        synchronized (TrackingServer.class) {
            row("AC Misuse", R.id.tv_shortName).findViewById(R.id.is_active).performClick();
            search.setQuery("speed", false);
            AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        }
        assertEquals("AC Misuse alert enabled", AppHost.waitForToast());
        search.setQuery("", false);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == all);
        // After the filter is cleared, AC Misuse shows as enabled. The late reply must have
        // updated the alert that was switched, not whatever row now sits at that position.
        assertEquals(home.getString(R.string.enabled), AppHost.text(row("AC Misuse", R.id.tv_shortName), R.id.is_active));
    }

    // ---- maintenance list ----

    @Test
    public void maintenanceListTogglesItemAndOpensForm() {
        drawer(R.id.nav_vehicle_status);
        // The maintenance button on the van's row opens its maintenance list directly, without the
        // bottom sheet.
        row(VAN_NAME, R.id.vehicleName).findViewById(R.id.maintenance_button).performClick();
        AppHost.idleUntil(() -> fragment() instanceof MaintenanceAlertsFragment && fragment().getView() != null);
        // Rows are matched by their title label, and the short name is read from the same row.
        assertEquals("Van insurance renewal", AppHost.text(row("Vehicle Insurance", R.id.tv_title), R.id.tv_shortName));

        ShadowToast.reset();
        row("Vehicle Servicing", R.id.tv_title).findViewById(R.id.switch_enabled).performClick();
        assertEquals("Maintenance alert disabled", AppHost.waitForToast());
        // Switching the row off stores 0 as the item's enabled value on the server.
        assertEquals(0, serverItem("Van periodic service").enabled);

        // The next fetch shows the change; the row opens the form in edit mode.
        home.onBackPressed();
        openFromVehicleSheet(VAN_NAME, "Maintenance Alerts");
        View servicing = row("Vehicle Servicing", R.id.tv_title);
        assertFalse(((Switch) servicing.findViewById(R.id.switch_enabled)).isChecked());
        // Tapping a row opens the form in edit mode. The form's fields fill asynchronously, so the
        // test waits for the title text.
        servicing.performClick();
        AppHost.idleUntil(() -> fragment() instanceof MaintenanceEditAlertFragment && fragment().getView() != null);
        AppHost.idleUntil(() -> "Van periodic service".equals(AppHost.text(fragment().getView(), R.id.tv_TitleValue)));

        // The menu's add item opens an empty form.
        home.onBackPressed();
        AppHost.idleUntil(() -> fragment() instanceof MaintenanceAlertsFragment);
        AppHost.tapToolbarItem(home, R.id.action_add_maintenance);
        AppHost.idleUntil(() -> fragment() instanceof MaintenanceEditAlertFragment && fragment().getView() != null);
        // The add action leaves the title empty, unlike edit mode.
        assertEquals("", AppHost.text(fragment().getView(), R.id.tv_TitleValue));
    }

    @Test
    public void maintenanceDateWithoutItemsEmptiesTheList() {
        openFromVehicleSheet(VAN_NAME, "Maintenance Alerts");
        ShadowToast.reset();
        AppHost.tapToolbarItem(home, R.id.action_start_end_dates);
        // A date twenty years ahead matches no items, so the fetch returns none.
        AppHost.pickDate(LocalDate.now().plusYears(20));
        assertEquals("No Maintenance activities found!", AppHost.waitForToast());
        // The earlier rows go with the items, so no switch indexes the emptied list.
        RecyclerView list = fragment().getView().findViewById(R.id.recyclerview);
        // After the empty reply, no rows remain in the list.
        assertEquals(0, list.getChildCount());
    }

    // ---- maintenance form ----

    @Test
    public void maintenanceFormAddsThenEditsItem() {
        // Picks the truck as the vehicle, although the form was opened from the van's list.
        View form = fillAddForm("KA03 EF 5603 Truck", "Truck insurance", "2000 Kms", "720 Hour(1 Month) ");
        ((EditText) form.findViewById(R.id.edit_compnyName)).setText("Coastal Mutual");
        ShadowToast.reset();
        form.findViewById(R.id.btn_Save).performClick();
        assertEquals("Maintenance alert added successfully!", AppHost.waitForToast());

        TrackingData.Maintenance added = serverItem("Truck insurance");
        assertEquals("358735070000044", added.imei);
        assertEquals("Vehicle Insurance", added.title);
        assertEquals("Goa", added.state);
        assertEquals("Coastal Mutual", added.company);
        // Dates picked in the form reach the server as ISO dates: 5 Jan 2031 becomes "2031-01-05".
        assertEquals("2031-01-05", added.start.toString());
        assertEquals("2032-01-04", added.end.toString());
        assertEquals(2000, added.afterKms);
        // The picker entry "720 Hour(1 Month) " is stored as 720.
        assertEquals(720, added.startIgnitionHours);
        assertEquals("9000000002", added.notifyMobiles);

        // Back on the list (of the van, whose screen it was opened from); edit an item there.
        AppHost.idleUntil(() -> fragment() instanceof MaintenanceAlertsFragment);
        row("Vehicle Servicing", R.id.tv_title).performClick();
        AppHost.idleUntil(() -> fragment() instanceof MaintenanceEditAlertFragment && fragment().getView() != null);
        View edit = fragment().getView();
        AppHost.idleUntil(() -> "Van periodic service".equals(AppHost.text(edit, R.id.tv_TitleValue)));
        ((EditText) edit.findViewById(R.id.tv_TitleValue)).setText("Van 10k service");
        edit.findViewById(R.id.tv_SelectAfterKm).performClick();
        // Only the kilometre choice is changed in this edit.
        pick("1000 Kms");
        ShadowToast.reset();
        edit.findViewById(R.id.btn_Save).performClick();
        assertEquals("Maintenance alert updated successfully!", AppHost.waitForToast());
        AppHost.idleUntil(() -> fragment() instanceof MaintenanceAlertsFragment);
        assertEquals("Van 10k service", AppHost.text(row("Vehicle Servicing", R.id.tv_title), R.id.tv_shortName));
        assertEquals(1000, serverItem("Van 10k service").afterKms);
        // The running hours were left untouched in the form, yet are still sent and stay at 720.
        assertEquals(720, serverItem("Van 10k service").startIgnitionHours);
    }

    @Test
    public void maintenanceFormSendsTheTypedCompanyOnEachSave() {
        View form = fillAddForm(VAN_NAME, "Van cover", "500 Kms", "168 Hour(1 Week) ");
        // With "Other" picked and no company typed, the save is refused.
        assertEquals("Please select company ", clickForToast(form.findViewById(R.id.btn_Save)));
        ((EditText) form.findViewById(R.id.edit_compnyName)).setText("Coastal Mutual");
        assertEquals("Maintenance alert added successfully!", clickForToast(form.findViewById(R.id.btn_Save)));
        // The typed text is stored as the company.
        assertEquals("Coastal Mutual", serverItem("Van cover").company);

        // Opened again, the unlisted company is typed text, and a changed text is what is sent.
        AppHost.idleUntil(() -> fragment() instanceof MaintenanceAlertsFragment);
        row("Van cover", R.id.tv_shortName).performClick();
        AppHost.idleUntil(() -> fragment() instanceof MaintenanceEditAlertFragment && fragment().getView() != null);
        View edit = fragment().getView();
        // "Coastal Mutual" is not a listed company, so reopening shows it as typed text.
        AppHost.idleUntil(() -> "Coastal Mutual".equals(AppHost.text(edit, R.id.edit_compnyName)));
        ((EditText) edit.findViewById(R.id.edit_compnyName)).setText("Harbour Mutual");
        assertEquals("Maintenance alert updated successfully!", clickForToast(edit.findViewById(R.id.btn_Save)));
        // The edited text, not the first saved value, is what the update sends.
        assertEquals("Harbour Mutual", serverItem("Van cover").company);
    }

    @Test
    public void maintenanceFormWithoutVehicleSendsNothing() {
        openAddForm();
        // The item count is taken before the save, so any request that got through would show as
        // one more item.
        int before = TrackingServer.maintenanceItems().size();
        ShadowToast.reset();
        fragment().getView().findViewById(R.id.btn_Save).performClick();
        assertEquals("Please select vehicle ", AppHost.waitForToast());
        // Gives queued work a chance to run before the count is compared.
        AppHost.idleUntil(() -> true);
        assertEquals(before, TrackingServer.maintenanceItems().size());
        // A refused save keeps the form open.
        assertTrue(fragment() instanceof MaintenanceEditAlertFragment);
    }

    // ---- tracking URL ----

    @Test
    public void trackingUrlChecksFieldsThenGeneratesLink() {
        drawer(R.id.nav_url_tracking);
        assertTrue(fragment() instanceof TrackingUrlFragment);
        View generate = home.findViewById(R.id.generateButton);
        // Missing fields are reported one at a time, in order: start date, then title, then mobile
        // or email.
        assertEquals("Please Start Date!", clickForToast(generate));

        home.findViewById(R.id.startDateButton).performClick();
        AppHost.pickDate(LocalDate.of(2031, 3, 7));
        // Picking the date brings up a time dialog. Its 09:05 is joined with the date as
        // yyyy-MM-dd HH:mm.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Start Date: 2031-03-07 09:05", AppHost.text(home.getWindow().getDecorView(), R.id.startDateLabel));
        assertEquals("Please input Title!", clickForToast(generate));

        AppHost.type(home, R.id.title, "School trip");
        assertEquals("Please input Mobile/Email Ids!", clickForToast(generate));

        AppHost.type(home, R.id.mobileList, "9000000003");
        ((Spinner) home.findViewById(R.id.trackingDays)).setSelection(6);
        ShadowToast.reset();
        generate.performClick();
        // The generate tap leads to two toasts. The test waits for both and reads the later one.
        AppHost.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(VAN_NAME + "- URL generated!", ShadowToast.getTextOfLatestToast());
        // The first link recorded by the server is the one just generated.
        Map<String, String> link = TrackingServer.trackingLinks().get(0);
        assertEquals(VAN, link.get("imei"));
        assertEquals("2031-03-07 09:05", link.get("starttime"));
        assertEquals("86400", link.get("trackingSeconds"));
        assertEquals("1 Day", link.get("trackingSecondsDesc"));
        assertEquals("School trip", link.get("title"));
        assertEquals("9000000003", link.get("mobileList"));
    }

    // ---- helpers ----

    private Fragment fragment() {
        // content_frame holds the current screen, so this returns whichever fragment is showing.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void drawer(int id) {
        AppHost.selectDrawerItem(home, id);
        // The test waits for the view as well as the fragment, because helpers look up views
        // inside it.
        AppHost.idleUntil(() -> fragment() != null && fragment().getView() != null);
    }

    private RecyclerView recycler() {
        return (RecyclerView) fragment().getView().findViewById(R.id.recyclerview);
    }

    /** Scrolls the screen's list through its rows and returns the one whose view textId reads text. */
    private View row(String text, int textId) {
        RecyclerView list = recycler();
        // The wait for an adapter and at least one child keeps the loop from running over an empty
        // or not-yet-loaded list.
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            // RecyclerView binds only rows near the screen, so each position is scrolled into view
            // before its holder is looked up.
            list.scrollToPosition(p);
            AppHost.idleUntil(() -> !list.isLayoutRequested());
            // This can return null for a position that is still unbound; such a position is
            // skipped.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
            if (holder != null && text.equals(AppHost.text(holder.itemView, textId))) {
                return holder.itemView;
            }
        }
        // Reached when no row matches, for example after a filter has removed it.
        throw new AssertionError("no row " + text);
    }

    private String clickForToast(View view) {
        // The reset makes the returned toast come from this click only.
        ShadowToast.reset();
        view.performClick();
        return AppHost.waitForToast();
    }

    /** Opens the van's maintenance list and the form in add mode from the list's menu. */
    private void openAddForm() {
        openFromVehicleSheet(VAN_NAME, "Maintenance Alerts");
        // Waiting for a known row ensures the list has loaded before the menu is tapped.
        row("Vehicle Insurance", R.id.tv_title);
        AppHost.tapToolbarItem(home, R.id.action_add_maintenance);
        AppHost.idleUntil(() -> fragment() instanceof MaintenanceEditAlertFragment && fragment().getView() != null);
    }

    /**
     * Opens the add form and fills a Vehicle Insurance alert in Goa from 5 Jan 2031 to 4 Jan 2032,
     * with company "Other" picked and its name left for the caller to type.
     */
    private View fillAddForm(String vehicle, String title, String afterKm, String runningHours) {
        openAddForm();
        View form = fragment().getView();
        form.findViewById(R.id.tv_MaintenaceValue).performClick();
        pick("Vehicle Insurance");
        form.findViewById(R.id.tv_SelectVehicleValue).performClick();
        pick(vehicle);
        ((EditText) form.findViewById(R.id.tv_TitleValue)).setText(title);
        form.findViewById(R.id.tv_SelectStateValue).performClick();
        pick("Goa");
        form.findViewById(R.id.tv_SelectInCompny).performClick();
        // "Other" leaves the company name field for the caller to type.
        pick("Other");
        form.findViewById(R.id.ll_startDate).performClick();
        AppHost.pickDate(LocalDate.of(2031, 1, 5));
        form.findViewById(R.id.ll_EndDate).performClick();
        AppHost.pickDate(LocalDate.of(2032, 1, 4));
        form.findViewById(R.id.tv_SelectAfterKm).performClick();
        pick(afterKm);
        form.findViewById(R.id.tv_SelectRunningHours).performClick();
        pick(runningHours);
        ((EditText) form.findViewById(R.id.et_MobileNumber)).setText("9000000002");
        return form;
    }

    /** Taps the entry that reads text in the picker sheet that is showing. */
    private void pick(String text) {
        // The sheet just opened by the caller's tap is the latest dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = (ListView) sheet.findViewById(R.id.lv_languages);
        // The wait lets entries loaded by a reply arrive before the search starts.
        AppHost.idleUntil(() -> list.getAdapter().getCount() > 0);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            View item = list.getAdapter().getView(p, null, list);
            // An entry is either a TextView itself or a view holding one with the id textView.
            TextView label = item instanceof TextView ? (TextView) item : (TextView) item.findViewById(R.id.textView);
            if (text.equals(label.getText().toString())) {
                // Some sheets set a listener on each entry and others use the ListView's item
                // click. Both kinds are handled.
                if (item.hasOnClickListeners()) {
                    item.performClick();
                } else {
                    list.performItemClick(item, p, p);
                }
                // The test waits for the sheet to close so the next step acts on the form, not the
                // sheet.
                AppHost.idleUntil(() -> !sheet.isShowing());
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** Opens the vehicle list, the vehicle's bottom sheet, and taps the sheet row labelled item. */
    private void openFromVehicleSheet(String vehicleName, String item) {
        // The drawer is opened only when the summary is not already showing, so a caller already
        // on it keeps its current list.
        if (!(fragment() instanceof VehicleSummaryFragment)) {
            drawer(R.id.nav_vehicle_status);
        }
        // The current screen is remembered so the final wait can tell when a different fragment
        // has replaced it.
        Fragment list = fragment();
        row(vehicleName, R.id.vehicleName).findViewById(R.id.more_menu).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((View) AppHost.findText(sheet.getWindow().getDecorView(), item).getParent()).performClick();
        AppHost.idleUntil(() -> fragment() != list && fragment() != null && fragment().getView() != null);
    }

    /**
     * Returns the first server item whose short name matches, or fails the test when none does.
     */
    private static TrackingData.Maintenance serverItem(String shortName) {
        for (TrackingData.Maintenance m : TrackingServer.maintenanceItems()) {
            if (m.shortName.equals(shortName)) {
                return m;
            }
        }
        throw new AssertionError("no maintenance item " + shortName);
    }

    /**
     * Searches only the van's alerts, so a short name on another vehicle is not found.
     */
    private static TrackingData.Alert serverAlert(String shortName) {
        for (TrackingData.Alert a : TrackingServer.alerts(VAN)) {
            if (a.shortName.equals(shortName)) {
                return a;
            }
        }
        throw new AssertionError("no alert " + shortName);
    }
}
