/*
 * A screen that sends a request for a vehicle tracking URL, built from a chosen vehicle, start
 * date and time, tracking duration, title and mobile or email recipients. The vehicle comes from
 * the fragment arguments, else from the first device in the locally stored device list, and the
 * search menu can replace it later. The date picker chains into the time picker, which writes
 * start_date_time. The generate button checks the inputs, fills a TrackingUrl and hands it to
 * ServerRequests, whose callback reports the result in a toast.
 */
package com.brisalio.live.vehicletrack;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brisalio.live.vehicletrack.models.Device;
import com.brisalio.live.vehicletrack.models.DeviceReport;
import com.brisalio.live.vehicletrack.models.TrackingUrl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Also a key listener, so a back-key release can clear the whole fragment back stack.
 */
public class TrackingUrlFragment extends Fragment implements View.OnKeyListener {

    private static final String TAG = "DailyReport";
    private ArrayList<DeviceReport> mDailyReportList;
    private ArrayList<DeviceReport> mDailyEventUpdatedList = new ArrayList<>();
    private HomeActivity mainActivity;
    private View mProgressView;
    UserLocalStore userLocalStore = null;
    /**
     * Set from the arguments, the chosen device or a search pick, and copied unchanged into the
     * request.
     */
    private String imei = "";
    String vehicleName;
    long featuresAllowed = 0;
    private ArrayList<Device> mDeviceList = null;
    private ProgressBar progressBar;
    private RecyclerView mRecyclerView;
    ImageButton startDateButton;
    TextView startdateLabel;
    Spinner trackingDays;
    Button generateButton;
    String timeStr = "";
    /**
     * Empty until the time picker completes, so generating is blocked until both pickers have run.
     */
    String start_date_time = "";
    /**
     * Holds the date part between the date picker and the time picker.
     */
    String dateStr = "";
    Device device = null;
    EditText emailList;
    EditText mobileList;
    EditText title;

    // Tracking durations in seconds, indexed by the trackingDays spinner position
    long[] trackingSecondsArray = {1800, 3600, 7200, 10800, 18000, 28800, 86400, 172800, 259200, 345600, 432000, 518400, 604800, 1296000, 1814400, 2678400};

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // The cast needs a HomeActivity host, and a different activity throws ClassCastException
        // here.
        mainActivity = (HomeActivity) getActivity();
        updateSubTitle(null);
        userLocalStore = new UserLocalStore(mainActivity);

        // These views are looked up through the host activity rather than the fragment view, so
        // their ids must be unique in the activity's view tree.
        progressBar = (ProgressBar) mainActivity.findViewById(R.id.progressBar);
        trackingDays = (Spinner) mainActivity.findViewById(R.id.trackingDays);
        startdateLabel = (TextView) mainActivity.findViewById(R.id.startDateLabel);
        startDateButton = (ImageButton) mainActivity.findViewById(R.id.startDateButton);
        generateButton = (Button) mainActivity.findViewById(R.id.generateButton);
        mobileList = (EditText) mainActivity.findViewById(R.id.mobileList);
        emailList = (EditText) mainActivity.findViewById(R.id.emailList);
        title = (EditText) mainActivity.findViewById(R.id.title);

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker();
            }
        });

        generateButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The selected item id is used below as an index into
                        // trackingSecondsArray, so the spinner entries must follow the array order
                        // and number at most its 16 entries, or the lookup throws.
                        long trackingDaySpinnerId = trackingDays.getSelectedItemId();

                        // Checks run in order (start time, then title, then recipients), and only
                        // the first failure is shown; one of mobile or email is enough.
                        if (start_date_time.length() < 1) {
                            Toast.makeText(getActivity(), "Please Start Date!", Toast.LENGTH_SHORT).show();
                        } else if(title.length() < 1) {
                            Toast.makeText(getActivity(), "Please input Title!", Toast.LENGTH_SHORT).show();
                        } else if(mobileList.length() < 1 && emailList.length() < 1) {
                            Toast.makeText(getActivity(), "Please input Mobile/Email Ids!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "Generating URL for " + vehicleName, Toast.LENGTH_SHORT).show();
                            ServerRequests serverRequest = new ServerRequests(mainActivity);
                            TrackingUrl trackingUrl = new TrackingUrl();
                            trackingUrl.imei = imei;
                            trackingUrl.vehicleName = vehicleName;
                            trackingUrl.starttime = start_date_time;
                            // For example, spinner position 6 maps to 86400 seconds, and the
                            // spinner text goes alongside it as the readable description.
                            trackingUrl.trackingSeconds = trackingSecondsArray[(int) trackingDaySpinnerId];
                            trackingUrl.trackingSecondsDesc = trackingDays.getSelectedItem().toString();
                            trackingUrl.mobileList = mobileList.getText().toString();
                            trackingUrl.emailList = emailList.getText().toString();
                            trackingUrl.title = title.getText().toString();


                            // Shown before the request starts and hidden in the callback whatever
                            // the result.
                            progressBar.setVisibility(View.VISIBLE);
                            serverRequest.generateTrackingUrlInBackground(trackingUrl, new GetAlertsCallBack() {
                                @Override
                                public void done(int result) {
                                    progressBar.setVisibility(View.GONE);
                                    if (result == Constants.API_SUCCESS) {
                                        Toast.makeText(getActivity(), vehicleName + "- URL generated!", Toast.LENGTH_SHORT).show();

                                    } else {
                                        // On failure the message comes from the last API message
                                        // that UserLocalStore keeps.
                                        Toast.makeText(getActivity(), "Error: " + userLocalStore.getLastApiMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                }
        );

        // The device list is parsed from cached JSON; Gson returns null for a null string, which
        // the fallback branch below checks for.
        String jsonStringDevices = userLocalStore.getJsonStringDevices();
        Gson gson = new Gson();
        mDeviceList = gson.fromJson(jsonStringDevices, new TypeToken<List<Device>>() {
        }.getType());
        Bundle args = getArguments();
        // Arguments take priority; a missing imei or vehicleName key leaves that field null, and
        // the title is only set when a name is present.
        if (args != null && args.size() > 0) {
            imei = args.getString("imei", null);
            vehicleName = args.getString("vehicleName", null);
            featuresAllowed = args.getLong("featuresAllowed", 0);
            if (vehicleName != null) {
                Objects.requireNonNull(getActivity()).setTitle(vehicleName);
            }
        } else {
            // With no arguments, the first cached device is used, and nothing is chosen if the
            // list is null or empty.
            if (mDeviceList != null && mDeviceList.size() > 0) {
                device = mDeviceList.get(0);
            }

            if (device != null) {
                Objects.requireNonNull(getActivity()).setTitle(device.getVehicleName());
                imei = device.getImei();
                vehicleName = device.getVehicleName();
                featuresAllowed = device.getFeaturesAllowed();
            }
        }

        initViews(view);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracking_url, container, false);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mainActivity.getMenuInflater().inflate(R.menu.tracking_url_menu, menu);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps the chosen vehicle and start time across configuration
        // changes.
        setRetainInstance(true);
        mainActivity.fab.hide();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int currId = item.getItemId();
        if (currId == R.id.action_search) {
            Log.d(TAG, "daily report option search");
            SearchView searchView = (SearchView) item.getActionView();
            final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            searchAutoComplete.setHint("Search Vehicle");
            searchAutoComplete.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            searchAutoComplete.setTextColor(Color.GREEN);

            searchAutoComplete.setDropDownBackgroundResource(android.R.color.white);

            // Names keep the device list order, so an unfiltered dropdown position matches the
            // device index.
            String[] names = new String[mDeviceList.size()];
            for (int i = 0; i < mDeviceList.size(); i++) {
                names[i] = mDeviceList.get(i).getVehicleName();
            }

            ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_dropdown_item_1line, names);

            searchAutoComplete.setAdapter(namesAdapter);
            searchAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String selectedName = (String) parent.getItemAtPosition(position);
                    searchAutoComplete.setText("" + selectedName);

                    // The position refers to the filtered list, so look the device up by name
                    Device device = mDeviceList.get(position);
                    // The first device whose name equals the picked text wins, so with duplicate
                    // names the earliest device is chosen.
                    for (Device candidate : mDeviceList) {
                        if (selectedName != null && selectedName.equals(candidate.getVehicleName())) {
                            device = candidate;
                            break;
                        }
                    }
                    // Only the fields used by the request and the title change here; the date,
                    // time and recipients stay as entered.
                    imei = device.getImei();
                    vehicleName = device.getVehicleName();
                    featuresAllowed = device.getFeaturesAllowed();
                    mainActivity.setTitle(vehicleName);

                    // Collapsing closes the search box once a vehicle is chosen.
                    item.collapseActionView();
                }
            });

            searchAutoComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The suggestions open on tap only when there is at least one device.
                    if (mDeviceList.size() > 0) {
                        searchAutoComplete.showDropDown();
                    }
                }
            });

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.i(TAG, "keyCode: " + keyCode);
        // Only the ACTION_UP event of the back key is consumed, which pops every entry off the
        // back stack; the ACTION_DOWN event returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Log.i(TAG, "onKey Back listener is working!!!");
                getFragmentManager()
                        .popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                return true;
            }
        }

        return false;
    }

    public void showStartDatePicker() {

        // The picker opens on today's date in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Toast.makeText(mainActivity, "Select Start Date", Toast.LENGTH_SHORT).show();
        new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int dayOfMonth) {
                // DatePicker months start at zero, so index 2 becomes 3.
                selectedMonth = selectedMonth + 1;
                if (selectedYear < 10) {
                    dateStr = "0" + selectedYear;
                } else {
                    dateStr = "" + selectedYear;
                }
                if (selectedMonth < 10) {
                    dateStr = dateStr + "-" + "0" + selectedMonth;
                } else {
                    dateStr = dateStr + "-" + selectedMonth;
                }
                // Month and day are padded to two digits, so month index 2 and day 5 give the
                // suffix -03-05.
                if (dayOfMonth < 10) {
                    dateStr = dateStr + "-" + "0" + dayOfMonth;
                } else {
                    dateStr = dateStr + "-" + dayOfMonth;
                }
                // The time picker opens only after a date is set, so start_date_time always
                // combines the latest date with a new time.
                showStartTimePicker();

            }
        }, year, month, day).show();
    }

    public void showStartTimePicker() {
        // The dialog opens at 00:00 in 12-hour display, yet hourOfDay arrives as 0 to 23.
        new TimePickerDialog(mainActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (hourOfDay < 10) {
                    timeStr = "0" + hourOfDay;
                } else {
                    timeStr = "" + hourOfDay;
                }

                // Padding gives two-digit fields, so 9 hours and 5 minutes become 09:05.
                if (minute < 10) {
                    timeStr = timeStr + ":" + "0" + minute;
                } else {
                    timeStr = timeStr + ":" + minute;
                }

                // Joins the two parts with one space, giving the pattern year-month-day
                // hour:minute that is sent as starttime.
                start_date_time = dateStr + " " + timeStr;
                startdateLabel.setText("Start Date: " + start_date_time);

                Log.d("DailyReport", "start_date=" + start_date_time);

            }
        }, 0, 0, false).show();
    }

    private void initViews(View view) {
    }

    /**
     * A null subtitle clears it, and nothing happens when the activity has no support action bar.
     */
    public void updateSubTitle(String subTitle) {
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subTitle);
        }
    }
}
