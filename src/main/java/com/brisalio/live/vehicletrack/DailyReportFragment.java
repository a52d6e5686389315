/*
 * Shows a report for one vehicle as a list, fetched from the server for a chosen vehicle, date
 * range and report type. On view creation it restores the last report type, reads the saved device
 * list from JSON, takes the vehicle from the fragment arguments or else the first saved device,
 * then loads the report. The search, date and report-type menu actions each change one input and
 * reload. The loader reads the shared fields imei, startdate, enddate and reportType, and the
 * fetched JSON comes back through UserLocalStore before it is parsed into adapter rows.
 */
package com.brisalio.live.vehicletrack;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ProgressBar;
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

/**
 * Most state lives in fields shared by the menu callbacks and the loader. Each callback changes a
 * field and then calls loadDailyReportEventsJSON, which reads the current values.
 */
public class DailyReportFragment extends Fragment implements View.OnKeyListener {
    private static final String TAG = "DailyReport";
    AlertDialog alertDialog;
    long featuresAllowed;
    private ArrayList<DeviceReport> mDailyEventUpdatedList = new ArrayList<DeviceReport>();
    private RecyclerView mRecyclerView;
    private DailyReportAdapter mAdapter;
    private ArrayList<DeviceReport> mDailyReportList;
    private HomeActivity mainActivity;
    UserLocalStore userLocalStore = null;
    private String imei = "";
    private ArrayList<Device> mDeviceList = null;
    private View mProgressView;
    private ProgressBar progressBar;
    /**
     * Both dates stay null until a picker sets them or the first load turns them into empty
     * strings. The pickers write them as year-month-day with a zero-padded month and day.
     */
    String startdate = null;
    String enddate = null;
    /**
     * Holds the report kind sent to the server: one of todaysOdo, engineOn, engineOff or ac_kms.
     * This default is replaced in onViewCreated by the stored last choice.
     */
    String reportType = "todaysOdo";
    boolean set_start_date = false, set_end_date = false;
    Device device = null;
    String vehicleName;
    /**
     * The order of these labels matches the switch cases in CreateAlertDialogWithRadioButtonGroup
     * and the subtitle mapping in onViewCreated. Reordering them would give the wrong subtitle or
     * report type.
     */
    CharSequence values[] = {"Daily Kms", "Ignition On", "Ignition Off", "AC Kms"};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_daily_report, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireNonNull fails at once if the fragment is not attached, rather than later at a
        // less obvious call.
        Objects.requireNonNull(getActivity()).setTitle("Reports");

        setHasOptionsMenu(true);

        mainActivity = (HomeActivity) getActivity();
        userLocalStore = new UserLocalStore(mainActivity);
        progressBar = (ProgressBar) mainActivity.findViewById(R.id.progressBar);
        // reportType keeps the stored string as it is, even when it matches none of the four known
        // kinds. In that case the subtitle falls back to the first label while the unknown kind is
        // still sent to the server.
        reportType = userLocalStore.getLastReportType();
        if (userLocalStore.getLastReportType().equalsIgnoreCase("todaysOdo")) {
            updateSubTitle(values[0] + " Report");
        } else if (userLocalStore.getLastReportType().equalsIgnoreCase("engineOn")) {
            updateSubTitle(values[1] + " Report");
        } else if (userLocalStore.getLastReportType().equalsIgnoreCase("engineOff")) {
            updateSubTitle(values[2] + " Report");
        } else if (userLocalStore.getLastReportType().equalsIgnoreCase("ac_kms")) {
            updateSubTitle(values[3] + " Report");
        } else {
            updateSubTitle(values[0]+ " Report");
        }

        //Getting Devices List
        Gson gson = new Gson();
        String jsonStringDevices = userLocalStore.getJsonStringDevices();
        Type type = new TypeToken<List<Device>>() {
        }.getType();
        // Gson returns null for a null or empty JSON string, which is why the device list is
        // null-checked below.
        mDeviceList = gson.fromJson(jsonStringDevices, type);

        //Getting Bundle Params
        Bundle bundle = this.getArguments();
        // When arguments are present, the vehicle comes from them and the saved device list is
        // only used for search. A missing vehicleName leaves the title as Reports.
        if (bundle != null && bundle.size() > 0) {
            imei = bundle.getString("imei", null);
            vehicleName = bundle.getString("vehicleName", null);
            featuresAllowed = bundle.getLong("featuresAllowed", 0);

            //Setting Action Bar Title
            if (vehicleName != null) {
                getActivity().setTitle(vehicleName);
            }
        } else {
            // Without arguments, the first saved device is used. With no saved devices, imei stays
            // empty and vehicleName stays null, yet the load still runs.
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

        // The views must exist before the load, because the load's callback sets the adapter on
        // mRecyclerView.
        initViews(view);
        loadDailyReportEventsJSON();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mainActivity.getMenuInflater().inflate(R.menu.daily_report_menu, menu);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps fields such as the chosen dates and report type across
        // configuration changes.
        setRetainInstance(true);
        mainActivity.fab.hide();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_search) {

            // Each tap on the search item rebuilds the suggestion adapter from the current device
            // list.
            SearchView searchView = (SearchView) item.getActionView();
            final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)
                    searchView.findViewById(R.id.search_src_text);
            searchAutoComplete.setHint("Search Vehicle");

            searchAutoComplete.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            searchAutoComplete.setTextColor(Color.GREEN);
            searchAutoComplete.setDropDownBackgroundResource(android.R.color.white);

            // names is filled in device order, so index i in the unfiltered list is the name of
            // mDeviceList entry i.
            String[] names = new String[mDeviceList.size()];
            for (int i = 0; i < mDeviceList.size(); i++) {
                names[i] = mDeviceList.get(i).getVehicleName();
            }
            ArrayAdapter<String> namesAdapter = new ArrayAdapter<String>
                    (mainActivity, android.R.layout.simple_dropdown_item_1line, names);
            searchAutoComplete.setAdapter(namesAdapter);

            //setting item selected listener for the AutoCompleteTextView
            searchAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String selectedName = (String) parent.getItemAtPosition(position);
                    searchAutoComplete.setText("" + selectedName);

                    // the position refers to the filtered drop-down, so look the device up by its name
                    Device device = mDeviceList.get(position);
                    for (Device candidate : mDeviceList) {
                        if (selectedName != null && selectedName.equals(candidate.getVehicleName())) {
                            device = candidate;
                            break;
                        }
                    }

                    imei = device.getImei();
                    vehicleName = device.getVehicleName();
                    featuresAllowed = device.getFeaturesAllowed();
                    // Picking a vehicle changes the title and loads its report for the current
                    // dates and report type.
                    mainActivity.setTitle(vehicleName);
                    loadDailyReportEventsJSON();

                    //collapsing the OptionMenu Search
                    item.collapseActionView();

                }
            });

            //Search View Click Listener
            searchAutoComplete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the empty field shows every vehicle name without the user having to
                    // type.
                    if (mDeviceList.size() > 0) {
                        searchAutoComplete.showDropDown();
                    }
                }
            });

            return true;
        } else if (id == R.id.action_start_end_dates) {
            // Only the start picker opens here; its callback opens the end picker, and the report
            // loads once both dates are picked.
            showStartDatePicker();

            return true;
        } else if (id == R.id.action_report_type) {
            CreateAlertDialogWithRadioButtonGroup();
        }


        // Any other item, including the report-type item, also reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    //Initializing RecycleView
    private void initViews(View rootView) {

        mRecyclerView = rootView.findViewById(R.id.recyclerview);
        // Rows are added as a whole by swapping adapters, not by resizing the RecyclerView.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llManager = new LinearLayoutManager(rootView.getContext());
        mRecyclerView.setLayoutManager(llManager);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                mAdapter.getFilter().filter(newText);
                return true;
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

        // Only when both dates are null do they become empty strings, so the first load sends no
        // date range. A start date without an end date is left as it is.
        if (startdate == null && enddate == null) {
            startdate = "";
            enddate = "";
        }

        // Going offline returns before the progress bar or list is touched, so the rows from the
        // previous report stay visible.
        if (!Utils.isNetworkAvailable(mainActivity)) {
            Toast.makeText(mainActivity, "No internet available!", Toast.LENGTH_LONG).show();
            return;
        }

        // The callback reads the report back from this same store, so clearing it first stops an
        // earlier report from being parsed as this one.
        userLocalStore.saveJsonStringDailyReportEvents("");
        progressBar.setVisibility(View.VISIBLE);


        ServerRequests serverRequests = new ServerRequests(mainActivity);
        serverRequests.fetchDailyReportInBackground(imei, startdate, enddate, reportType, new ApiCallBack() {
            @Override
            public void done(int statusCode) {
                // The progress bar is hidden, and the stored JSON is parsed, whatever statusCode
                // is.
                progressBar.setVisibility(View.GONE);

                String jsonString = userLocalStore.getJsonStringDailyReportEvents();
                Gson gson = new Gson();
                Type listType = new TypeToken<List<DeviceReport>>() {
                }.getType();

                mDailyReportList = gson.fromJson(jsonString, listType);

                // A null or empty result shows the toast and empties the list, so the earlier
                // report's rows do not stay under the new choice.
                if (mDailyReportList != null && mDailyReportList.size() != 0) {
                    // Each successful load builds a new adapter over the new list instead of
                    // updating the old one.
                    mAdapter = new DailyReportAdapter(mainActivity, mDailyReportList);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(mainActivity, "No Trip Data found for today!", Toast.LENGTH_LONG).show();
                    mRecyclerView.setAdapter(null);
                }
            }
        });

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        Log.i(TAG, "keyCode: " + keyCode);

        // Only ACTION_UP is handled, so a back press is handled once rather than on both down and up.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            Log.i(TAG, "onKey Back listener is working!!!");

            //Block for finishing the current fragment
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        } else {
            return false;
        }
    }


    public void showStartDatePicker() {

        // The picker opens on today's date.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int selectedYear,
                                          int selectedMonth, int selectedDay) {

                        // DatePicker months start at 0, so 1 is added. For example, month index 2
                        // and day 5 become "-03-05" after the year, because values below 10 get a
                        // leading zero.
                        selectedMonth = selectedMonth + 1;
                        String yearStr = selectedYear < 10 ? "0" + selectedYear : "" + selectedYear;
                        String monthStr = selectedMonth < 10 ? yearStr + "-" + "0" + selectedMonth : yearStr + "-" + selectedMonth;
                        startdate = selectedDay < 10 ? monthStr + "-" + "0" + selectedDay : monthStr + "-" + selectedDay;
                        set_start_date = true;
                        // Picking a start date opens the end picker at once; cancelling that
                        // picker leaves startdate set with no reload.
                        showEndDatePicker();
                    }
                }, year, month, day);
        datePickerDialog.setTitle("Start Date");
        datePickerDialog.show();
    }

    public void showEndDatePicker() {

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int selectedYear,
                                          int selectedMonth, int selectedDay) {

                        selectedMonth = selectedMonth + 1;
                        String yearStr = selectedYear < 10 ? "0" + selectedYear : "" + selectedYear;
                        String monthStr = selectedMonth < 10 ? yearStr + "-" + "0" + selectedMonth : yearStr + "-" + selectedMonth;
                        enddate = selectedDay < 10 ? monthStr + "-" + "0" + selectedDay : monthStr + "-" + selectedDay;
                        set_end_date = true;
                        // The report reloads only after the end date is set, using the start date
                        // chosen just before.
                        loadDailyReportEventsJSON();
                    }
                }, year, month, day);
        datePickerDialog.setTitle("End Date");
        datePickerDialog.show();
    }

    public void CreateAlertDialogWithRadioButtonGroup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Select Report Type");

        // Passing -1 means no item is checked when the dialog opens. Tapping an item acts at once,
        // with no confirm button.
        builder.setSingleChoiceItems(values, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case 0:
                        reportType = "todaysOdo";
                        userLocalStore.setLastReportType("todaysOdo");
                        updateSubTitle(values[which] + " Report");
                        loadDailyReportEventsJSON();
                        break;
                    case 1:
                        reportType = "engineOn";
                        userLocalStore.setLastReportType("engineOn");
                        updateSubTitle(values[which] + " Report");
                        loadDailyReportEventsJSON();
                        break;
                    case 2:
                        reportType = "engineOff";
                        userLocalStore.setLastReportType("engineOff");
                        updateSubTitle(values[which] + " Report");
                        loadDailyReportEventsJSON();
                        break;
                    case 3:
                        reportType = "ac_kms";
                        userLocalStore.setLastReportType("ac_kms");
                        updateSubTitle(values[which] + " Report");
                        loadDailyReportEventsJSON();
                        break;
                }

                // alertDialog is assigned below before the dialog is shown, so it is set by the
                // time any item can be tapped.
                alertDialog.dismiss();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The support action bar can be absent, so a missing bar skips the subtitle instead of
     * failing.
     */
    public void updateSubTitle(String subTitle) {
        ActionBar supportActionBar = mainActivity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setSubtitle(subTitle);
        }
    }

}
