/*
 * Fetches the trip report for one vehicle over a date range and shows it in one of two lists: a
 * graph-style list or a text summary list, with the summed distance underneath. onViewCreated
 * takes the vehicle from the fragment arguments or from the first cached device, builds the views
 * and calls loadDailyReportEventsJSON. That call's callback parses the stored JSON into
 * mDailyReportList and fills whichever list isGraph selects. The date menu item runs
 * showStartDatePicker, which opens showEndDatePicker, which reloads with the new startdate and
 * enddate. Tapping the Graph or Text label flips isGraph and rebuilds that mode's adapter from the
 * same mDailyReportList.
 */
package com.brisalio.live.vehicletrack;

import android.app.DatePickerDialog;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import com.brisalio.live.vehicletrack.models.Device;
import com.brisalio.live.vehicletrack.models.DeviceReport;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class TripReportFragment extends Fragment implements View.OnKeyListener, View.OnClickListener {

    private static final String TAG = "TripReport";
    AlertDialog alertDialog;
    private HomeActivity mainActivity;
    private RecyclerView mRecyclerView;
    private RecyclerView recyclerviewtext;
    private ArrayList<DeviceReport> mDailyEventUpdatedList = new ArrayList<>();
    UserLocalStore userLocalStore = null;
    private String imei = "";
    private TripReportGraphAdaptor mAdapter;
    private ProgressBar progressBar;
    private View mProgressView;
    /**
     * Result of the last fetch, read by both adapters and by onKmSet; it is null before the first
     * callback and whenever the stored JSON parses to null.
     */
    private ArrayList<DeviceReport> mDailyReportList;
    private ArrayList<Device> mDeviceList = null;
    /**
     * The pickers fill these as yyyy-MM-dd strings; both stay null until the first load turns them
     * into empty strings.
     */
    String startdate = null, enddate = null, vehicleName;
    boolean set_start_date = false, set_end_date = false;
    /**
     * Sent with every fetch as the kind of report to request.
     */
    String reportType = "tripreport";
    Device device = null;
    private TextView text_Graph;
    private TextView text_Text;
    /**
     * Chooses which list a finished fetch fills; it starts true, so the first load fills the graph
     * list.
     */
    private boolean isGraph = true;

    private TextView text_totalDistance;

    private TripSummaryAdapter tripSummaryAdapter;

    long featuresAllowed;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This title is replaced by the vehicle name as soon as a vehicle is known, from either
        // the arguments or the cache.
        Objects.requireNonNull(getActivity()).setTitle("Notifications");
        setHasOptionsMenu(true);
        mainActivity = ((HomeActivity) getActivity());
        ActionBar ab = mainActivity.getSupportActionBar();
        if (ab != null) {
            ab.setSubtitle("");
        }
        userLocalStore = new UserLocalStore(mainActivity);
        progressBar = mainActivity.findViewById(R.id.progressBar);

        // The cached device list is parsed from the JSON string kept in UserLocalStore; it is only
        // consulted when no arguments are passed.
        String jsonString_Devices = userLocalStore.getJsonStringDevices();
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Device>>() {
        }.getType();
        mDeviceList = gson.fromJson(jsonString_Devices, listType);
        Bundle bundle = getArguments();
        // Non-empty arguments take precedence over the cache; a missing "imei" key sets imei to
        // null here, not to "".
        if (bundle != null && bundle.size() > 0) {
            imei = bundle.getString("imei", null);
            vehicleName = bundle.getString("vehicleName", null);
            featuresAllowed = bundle.getLong("featuresAllowed", 0);
            if (vehicleName != null) {
                getActivity().setTitle(vehicleName);
            }
        } else {
            // Without arguments the first cached device is used; with none cached, imei stays
            // "" and vehicleName null.
            if (mDeviceList != null && mDeviceList.size() > 0) {
                device = mDeviceList.get(0);
            }
            if (device != null) {
                getActivity().setTitle(device.getVehicleName());
                imei = device.getImei();
                vehicleName = device.getVehicleName();
                featuresAllowed = device.getFeaturesAllowed();

            }
        }
        // initViews must run before the load, because the fetch callback and onKmSet write to the
        // views it looks up.
        initViews(view);
        loadDailyReportEventsJSON();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tripreport, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Adds the menu that holds the date-range item handled in onOptionsItemSelected.
        mainActivity.getMenuInflater().inflate(R.menu.trip_summary_report_menu, menu);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // keep this fragment instance across configuration changes
        setRetainInstance(true);
        // The activity's floating action button is hidden while this report is on screen.
        mainActivity.fab.hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_start_end_dates) {
            showStartDatePicker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each list gets its own vertical layout manager; mRecyclerView holds the graph rows,
     * recyclerviewtext the summary rows, and onClick decides which one is visible.
     */
    private void initViews(View view) {
        mRecyclerView = view.findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        recyclerviewtext = view.findViewById(R.id.recyclerviewtext);
        recyclerviewtext.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(view.getContext());
        recyclerviewtext.setLayoutManager(mLayoutManager);

        text_Graph = view.findViewById(R.id.text_Graph);
        text_Text = view.findViewById(R.id.text_Text);
        text_Graph.setOnClickListener(this);
        text_Text.setOnClickListener(this);

        text_totalDistance = view.findViewById(R.id.text_totalDistance);
    }

    /**
     * Makes every text change in the SearchView run the graph adapter's filter; submit returns
     * false so the SearchView keeps its default handling, and suggestion events are consumed
     * without any action.
     */
    private void search(SearchView searchView) {

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                Log.d(TAG, "Search option text: " + query);
                mAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                return true;
            }
        });
    }

    private void loadDailyReportEventsJSON() {
        // On the first load both dates become empty strings, so the request goes out with no
        // range; later loads keep the dates picked in the dialogs.
        if (startdate == null && enddate == null) {
            startdate = "";
            enddate = "";
        }
        if (Utils.isNetworkAvailable(mainActivity)) {
            // The stored JSON is cleared first, so if the request stores nothing, the callback
            // reads an empty string, Gson returns null for it, and the no-data branch runs.
            userLocalStore.saveJsonStringDailyReportEvents("");

            // The progress bar belongs to the activity and stays visible until the callback hides
            // it.
            progressBar.setVisibility(View.VISIBLE);

            ServerRequests serverRequests = new ServerRequests(mainActivity);
            // The callback ignores status and reads the result back from UserLocalStore, so the
            // stored JSON alone decides what is shown.
            serverRequests.fetchDailyReportInBackground(imei, startdate, enddate, reportType, new ApiCallBack() {
                @Override
                public void done(int status) {
                    progressBar.setVisibility(View.GONE);
                    String jsonString_dailyReportList = userLocalStore.getJsonStringDailyReportEvents();
                    Gson gson = new Gson();

                    Type listType = new TypeToken<List<DeviceReport>>() {
                    }.getType();

                    mDailyReportList = gson.fromJson(jsonString_dailyReportList, listType);
                    // A null or empty result shows the toast and empties both lists and the
                    // total, so the earlier range's trips do not stay under the new one.
                    if (mDailyReportList != null && mDailyReportList.size() != 0) {
                        // Only the list for the current mode gets a new adapter; the other list is
                        // rebuilt from mDailyReportList when its label is tapped.
                        if (isGraph) {
                            mAdapter = new TripReportGraphAdaptor(mainActivity, mDailyReportList);
                            mRecyclerView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            tripSummaryAdapter = new TripSummaryAdapter(mainActivity, mDailyReportList);
                            recyclerviewtext.setAdapter(tripSummaryAdapter);
                            tripSummaryAdapter.notifyDataSetChanged();
                        }
                        onKmSet();

                    } else {
                        Toast.makeText(mainActivity, "No Trip Data found for today!", Toast.LENGTH_LONG).show();
                        mRecyclerView.setAdapter(null);
                        recyclerviewtext.setAdapter(null);
                        text_totalDistance.setText("");
                    }
                }
            });

        } else {
            // Without a network nothing is requested, and both lists keep whatever they already
            // show.
            Toast.makeText(mainActivity, "No internet available!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        Log.i(TAG, "keyCode: " + keyCode);
        // Acting only on key release handles a back press once, not on both down and up; the whole
        // back stack is then popped.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            Log.i(TAG, "onKey Back listener is working!!!");
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }
        return false;
    }

    /**
     * Opens on today's date. Picking a date stores it as startdate and opens the end picker, and
     * only that second pick triggers a reload, so cancelling the end dialog keeps the new
     * startdate without refetching.
     */
    public void showStartDatePicker() {
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog mDatePicker = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePickerDialog months are zero-based, so month index 8 becomes 9 and is
                // written "-09"; day 5 is written "-05", giving every month and day two digits.
                month = month + 1;
                String formattedDate = "";
                String formattedYearMonth = "";
                // Only years below 10 get a leading zero; four-digit years are used as they are.
                if (year < 10) {
                    formattedDate = "0" + year;
                } else {
                    formattedDate = "" + year;
                }
                if (month < 10) {
                    formattedYearMonth = formattedDate + "-0" + month;
                } else {
                    formattedYearMonth = formattedDate + "-" + month;
                }
                if (day < 10) {
                    formattedDate = formattedYearMonth + "-0" + day;
                } else {
                    formattedDate = formattedYearMonth + "-" + day;
                }
                startdate = formattedDate;
                set_start_date = true;
                showEndDatePicker();
            }
        }, currentYear, currentMonth, currentDay);
        mDatePicker.setTitle("Start Date");
        mDatePicker.show();

    }

    /**
     * Builds enddate with the same yyyy-MM-dd formatting as the start picker, then reloads at once
     * with the new pair of dates.
     */
    public void showEndDatePicker() {
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog mDatePicker = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The month is shifted from zero-based exactly as in showStartDatePicker.
                month = month + 1;
                String formattedDate = "";
                String formattedYearMonth = "";
                if (year < 10) {
                    formattedDate = "0" + year;
                } else {
                    formattedDate = "" + year;
                }
                if (month < 10) {
                    formattedYearMonth = formattedDate + "-0" + month;
                } else {
                    formattedYearMonth = formattedDate + "-" + month;
                }
                if (day < 10) {
                    formattedDate = formattedYearMonth + "-0" + day;
                } else {
                    formattedDate = formattedYearMonth + "-" + day;
                }

                enddate = formattedDate;
                set_end_date = true;
                loadDailyReportEventsJSON();
            }
        }, currentYear, currentMonth, currentDay);
        mDatePicker.setTitle("End Date");
        mDatePicker.show();
    }

    @Override
    public void onClick(View view) {
        // The tapped label is coloured primary and the other one white; the matching adapter is
        // rebuilt over the current mDailyReportList and the two lists swap visibility, and isGraph
        // then directs later fetches to that list.
        switch (view.getId()) {
            case R.id.text_Graph:
                isGraph = true;
                text_Graph.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
                text_Graph.setTextColor(Color.WHITE);
                text_Text.setBackgroundColor(Color.WHITE);
                text_Text.setTextColor(Color.BLACK);
                // Each tap creates a new adapter, so any filter applied to the previous one is
                // dropped.
                mAdapter = new TripReportGraphAdaptor(mainActivity, mDailyReportList);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                recyclerviewtext.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                break;
            case R.id.text_Text:
                isGraph = false;
                text_Text.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
                text_Text.setTextColor(Color.WHITE);
                text_Graph.setBackgroundColor(Color.WHITE);
                text_Graph.setTextColor(Color.BLACK);
                tripSummaryAdapter = new TripSummaryAdapter(mainActivity, mDailyReportList);
                recyclerviewtext.setAdapter(tripSummaryAdapter);
                tripSummaryAdapter.notifyDataSetChanged();
                recyclerviewtext.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sums over the whole mDailyReportList, not any filtered view: "3.34 Kms" and "12.50 Kms" give
     * 15.84, shown as "Total Distance: 15.84 Kms".
     */
    private void onKmSet() {
        // Each drive distance is a text such as "3.34 Kms"; its number is added to the total.
        double totalDistance = 0;
        for (DeviceReport report : mDailyReportList) {
            // A distance containing no digits leaves an empty string, and parseDouble throws
            // NumberFormatException; so does a value such as "1.2.3".
            totalDistance += Double.parseDouble(report.getDriveDistance().replaceAll("[^0-9.]", ""));
        }
        // %.2f rounds to two decimal places and uses the default locale's decimal separator.
        text_totalDistance.setText("Total Distance: " + String.format("%.2f", totalDistance) + " Kms");
    }

}
