/*
 * Shows a vehicle's daily events in a list. Today's events load when the view is created, and a
 * picked date's events load from the options menu. onViewCreated picks the vehicle from the
 * fragment arguments, or else from the first stored device. loadDailyEventsJSON and
 * generateDailyEventsForDate then each clear the stored events, start a background fetch and, in
 * its callback, parse the stored JSON with Gson into a fresh VehicleActivitiesAdapter. Both flows
 * share the imei and startdate fields and the progress bar found in the HomeActivity layout; the
 * cast in onViewCreated requires the host to be a HomeActivity.
 */
package com.brisalio.live.vehicletrack;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brisalio.live.vehicletrack.models.DailyEvents;
import com.brisalio.live.vehicletrack.models.Device;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class VehicleActivitiesFragment extends Fragment implements View.OnKeyListener {
    private static final String TAG = "TripReport";

    private View mProgressView;
    private HomeActivity mainActivity;

    private RecyclerView mRecyclerView;
    private VehicleActivitiesAdapter mAdapter;
    /**
     * Holds the last parsed fetch result; replaced in every fetch callback, and null when the
     * stored JSON parsed to nothing.
     */
    private ArrayList<DailyEvents> mDailyEventList;
    private ArrayList<DailyEvents> mDailyEventUpdatedList = new ArrayList<>();
    UserLocalStore userLocalStore=null;
    AlertDialog alertDialog;
    private ProgressBar progressBar;
    /**
     * Stays empty when neither an argument nor a stored device supplies one; an arguments bundle
     * without an "imei" key sets it to null instead.
     */
    private String imei = "";
    private ArrayList<Device> mDeviceList=null;
    /**
     * startdate holds the chosen day as yyyy-MM-dd, or an empty string for today's fetch; enddate
     * is only written by showEndDatePicker.
     */
    String startdate=null, enddate=null, vehicleName;
    boolean set_start_date=false, set_end_date=false;
    String reportType="tripreport";
    Device device=null;
    /**
     * Taken from the "featuresAllowed" argument (0 when absent) or from the default device.
     */
    long featuresAllowed;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vehicle_activities, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This title is replaced below whenever a vehicle name is known.
        Objects.requireNonNull(getActivity()).setTitle("Notifications");
        setHasOptionsMenu(true);
        // Assigned here, before onActivityCreated and the fetch callbacks that use it.
        mainActivity = (HomeActivity) getActivity();
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle("");
        }
        userLocalStore= new UserLocalStore(mainActivity);
        progressBar = mainActivity.findViewById(R.id.progressBar);
        String jsonDevices = userLocalStore.getJsonStringDevices();
        // Parsed here only to choose a default vehicle when no arguments are passed.
        mDeviceList = new Gson().fromJson(jsonDevices, new TypeToken<List<Device>>() {
        }.getType());
        Bundle bundle = this.getArguments();
        // A bundle with any entries takes precedence over the stored devices, even if it lacks the
        // imei key.
        if(bundle!=null && bundle.size()>0){
            imei = bundle.getString("imei", null);
            vehicleName=bundle.getString("vehicleName", null);
            featuresAllowed=bundle.getLong("featuresAllowed", 0);
            if(vehicleName!=null) {
                getActivity().setTitle(vehicleName);
            }
        }else{
            // The first stored device becomes the default vehicle; with none stored, imei stays
            // "" and vehicleName null.
            if(mDeviceList!=null && mDeviceList.size()>0){
                device = mDeviceList.get(0);
            }
            if(device!=null){
                getActivity().setTitle(device.getVehicleName());
                imei = device.getImei();
                vehicleName=device.getVehicleName();
                featuresAllowed = device.getFeaturesAllowed();
            }
        }
        // The RecyclerView must exist before the fetch starts, because the fetch callback attaches
        // the adapter to it.
        initViews(view);

        loadDailyEventsJSON();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Uses the activity's inflater rather than the one passed in to add the date action.
        mainActivity.getMenuInflater().inflate(R.menu.vehicle_activities_menu, menu);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this instance, and so its fields, across configuration changes.
        setRetainInstance(true);
        // Relies on mainActivity, which onViewCreated sets before this callback runs.
        mainActivity.fab.hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The date action opens the picker; choosing a date then calls generateDailyEventsForDate.
        if (id == R.id.action_start_end_dates) {
            showStartDatePicker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews(View parentView) {

        mRecyclerView = parentView.findViewById(R.id.recyclerview);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full relayout.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(parentView.getContext());
        mRecyclerView.setLayoutManager(llm);
    }



    /**
     * Routes each query text change to the adapter's filter. mAdapter is only set after a fetch
     * has returned events, and it is read on every change, so filtering follows the newest
     * adapter.
     */
    private void search(final SearchView searchView) {

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(TAG, "Search option text: " + newText);
                mAdapter.getFilter().filter(newText);
                return true;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true consumes suggestion events, so the SearchView takes no further
                // action on them.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                return true;
            }


        });
    }

    /**
     * Fetches today's events by sending an empty start date. The result is read back from the
     * store, not from the status argument, which is not inspected.
     */
    private void loadDailyEventsJSON() {

        updateSubTitle("Todays Events");
        // Cleared so that a vehicle with no events today does not show the last vehicle's.
        userLocalStore.saveJsonStringDailyEvents("");
        progressBar.setVisibility(View.VISIBLE);
        ServerRequests serverRequestObj = new ServerRequests(mainActivity);
        // Resetting startdate also discards any date picked earlier.
        startdate="";
        serverRequestObj.fetchDailyEventsInBackground(imei, startdate, new GetDailyEventsCallBack() {
            @Override
            public void done(int status) {
                progressBar.setVisibility(View.GONE);
                String jsonString = userLocalStore.getJsonStringDailyEvents();
                mDailyEventList = new Gson().fromJson(jsonString, new TypeToken<List<DailyEvents>>() {
                }.getType());
                // On an empty result only a toast is shown, and any adapter already attached stays
                // in place.
                if (mDailyEventList == null || mDailyEventList.size() == 0) {
                    Toast.makeText(mainActivity, "No Daily activities found!", Toast.LENGTH_LONG).show();
                } else {
                    mAdapter = new VehicleActivitiesAdapter(mainActivity, mDailyEventList);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Fetches events for the date in startdate, which showStartDatePicker sets just before calling
     * this.
     */
    private void generateDailyEventsForDate(){

        // Both values are null only when no date was ever picked; they then become empty, the same
        // value loadDailyEventsJSON sends for today.
        if(startdate==null && enddate==null){
            startdate="";
            enddate="";
        }

        // Checked before the store is cleared, so without a network the list on screen is left
        // unchanged.
        if (!Utils.isNetworkAvailable(mainActivity)) {
            Toast.makeText(mainActivity, "No internet available!", Toast.LENGTH_LONG).show();
            return;
        }

        // Clears the stored daily events, which the result below is read from.
        userLocalStore.saveJsonStringDailyEvents("");
        progressBar.setVisibility(View.VISIBLE);
        //fetch the events for the chosen date and parse the json
        updateSubTitle("Events on " + startdate);
        ServerRequests serverRequestObj = new ServerRequests(mainActivity);
        serverRequestObj.fetchDailyEventsInBackground(this.imei, this.startdate, new GetDailyEventsCallBack() {
            @Override
            public void done(int status) {
                progressBar.setVisibility(View.GONE);
                String jsonString = userLocalStore.getJsonStringDailyEvents();
                mDailyEventList = new Gson().fromJson(jsonString, new TypeToken<List<DailyEvents>>() {
                }.getType());
                if (mDailyEventList == null || mDailyEventList.size() == 0) {
                    Toast.makeText(mainActivity, "No Daily activities found!", Toast.LENGTH_LONG).show();
                    // The previous day's rows do not stay under the new day.
                    mRecyclerView.setAdapter(null);
                } else {
                    mAdapter = new VehicleActivitiesAdapter(mainActivity, mDailyEventList);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.i(TAG, "keyCode: " + keyCode);
        // Only the release of the back key is consumed; the press (ACTION_DOWN) returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(event.getAction() == KeyEvent.ACTION_UP){
                Log.i(TAG, "onKey Back listener is working!!!");
                // Pops every entry on the back stack, not just this fragment's.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            }
        }
        return false;
    }

    public void showStartDatePicker(){
        // The picker opens on today's date; Calendar.MONTH is zero-based, which is what
        // DatePickerDialog expects.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // The picker reports months from 0, so March arrives as 2 and becomes 3 here.
                monthOfYear+=1;

                String yyyy;
                String mm;
                String dd;

                // Each part is zero-padded to at least two digits; for example, 2024, month 3 and
                // day 7 give "2024-03-07".
                if(year<10) yyyy="0"+year;
                else yyyy=year+"";
                String date = yyyy;

                if(monthOfYear<10) mm="0"+monthOfYear;
                else mm=monthOfYear+"";
                date = date+"-"+mm;
                if(dayOfMonth<10) dd="0"+dayOfMonth;
                else dd=dayOfMonth+"";
                date = date+"-"+dd;
                startdate =date;
                set_start_date = true;
                // The fetch starts as soon as a date is set, with no extra confirmation step.
                generateDailyEventsForDate();
            }
        }, year, month, day);

        dialog.setTitle("Vehicle Event Date");
        dialog.show();

    }
    /**
     * Formats the date the same way as showStartDatePicker, but only stores enddate and its flag;
     * it starts no fetch.
     */
    public void showEndDatePicker(){
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                monthOfYear+=1;
                String date="";
                String yyyy;
                String mm;
                String dd;

                if(year<10) yyyy="0"+year;
                else yyyy=year+"";
                date = yyyy;

                if(monthOfYear<10) mm="0"+monthOfYear;
                else mm=monthOfYear+"";
                date = date+"-"+mm;
                if(dayOfMonth<10) dd="0"+dayOfMonth;
                else dd=dayOfMonth+"";
                date = date+"-"+dd;
                enddate =  date;
                set_end_date = true;
            }
        }, year, month, day);

        dialog.setTitle("End Date");
        dialog.show();

    }

    /**
     * Does nothing when the activity has no support action bar.
     */
    public void updateSubTitle(String subtitle){
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }
}
