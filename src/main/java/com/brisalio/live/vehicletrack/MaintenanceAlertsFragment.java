/*
 * Lists one vehicle's maintenance items and lets the user refetch them from a picked start date,
 * add a new item, or switch an item on or off. onViewCreated takes the vehicle from the arguments,
 * or else from the first stored device, and then starts a fetch. Each fetch clears the stored
 * maintenance JSON and calls ServerRequests. Its callback reads the JSON back from UserLocalStore,
 * parses it with Gson into mMaintenanceItemList and attaches a new MaintenanceAlertsAdapter, which
 * reports switch toggles through getOnclickItem. The imei and mMaintenanceItemList fields tie
 * these steps together, and the toggle handler looks up items by adapter position in that list.
 */
package com.brisalio.live.vehicletrack;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import com.brisalio.live.vehicletrack.models.Device;
import com.brisalio.live.vehicletrack.models.VehicleMaintenanceItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class MaintenanceAlertsFragment extends Fragment implements View.OnKeyListener, onClickItem {


    /**
     * Taken from the "featuresAllowed" argument, which is 0 when that key is absent, or else from
     * the default device.
     */
    long featuresAllowed;
    private static final String TAG = "Maintenance";
    private HomeActivity mainActivity;
    private RecyclerView mRecyclerView;
    private MaintenanceAlertsAdapter mAdapter;
    /**
     * Replaced by every fetch callback and null when the stored JSON is empty or missing.
     * Positions passed to getOnclickItem index into this list.
     */
    private ArrayList<VehicleMaintenanceItem> mMaintenanceItemList;
    private ArrayList<VehicleMaintenanceItem> mDailyEventUpdatedList = new ArrayList<VehicleMaintenanceItem>();
    private static final String subTitle = "Maintenance items";
    AlertDialog alertDialog;
    UserLocalStore userLocalStore = null;
    /**
     * Stays "" unless the arguments or the first stored device supply a value. It is sent with
     * every fetch and toggle request.
     */
    private String imei = "";
    private ArrayList<Device> mDeviceList = null;
    /**
     * Start date sent by the date fetch. The initial load sets it to "" and the start date picker
     * sets it to a yyyy-MM-dd string.
     */
    String startdate = null;
    String enddate = null;
    boolean set_start_date = false;
    boolean set_end_date = false;
    String reportType = "tripreport";
    String vehicleName;
    Device device = null;
    /**
     * Lives in the host activity's layout, not this fragment's, and is shown while a request runs.
     */
    private ProgressBar progressBar;
    private View mProgressView;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireNonNull throws NullPointerException if the fragment is no longer attached to an
        // activity.
        Objects.requireNonNull(getActivity()).setTitle("Maintenance Alerts");
        // Asking to the OS that this fragment intends to populate the menu
        setHasOptionsMenu(true);
        // The cast assumes the host is HomeActivity; any other host throws ClassCastException
        // here.
        mainActivity = (HomeActivity) getActivity();

        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle("");
            updateSubTitle(subTitle);
        }
        userLocalStore = new UserLocalStore(mainActivity);
        // Looked up in the activity, so the spinner is shared with the activity's layout.
        progressBar = (ProgressBar) mainActivity.findViewById(R.id.progressBar);
        String devices = userLocalStore.getJsonStringDevices();
        Gson gson = new Gson();
        // Gson returns null for a null or empty string, so mDeviceList may be null; the
        // default-vehicle branch checks for that.
        mDeviceList = gson.fromJson(devices, new TypeToken<List<Device>>() {
        }.getType());
        Bundle bundle = this.getArguments();
        // Any non-empty arguments choose the vehicle. A missing "imei" key leaves imei null rather
        // than "", and the title changes only when a name is given.
        if (bundle != null && bundle.size() > 0) {

            imei = bundle.getString("imei", null);
            vehicleName = bundle.getString("vehicleName", null);
            featuresAllowed = bundle.getLong("featuresAllowed", 0);
            if (vehicleName != null) {
                getActivity().setTitle(vehicleName);
            }
        } else {

            // With no stored device there is no default vehicle, and imei stays "".
            if (mDeviceList != null && mDeviceList.size() > 0) {
                device = mDeviceList.get(0);
            }
            if (device != null) {
                getActivity().setTitle(device.getVehicleName());
                imei = device.getImei();
                vehicleName = device.getVehicleName();
                featuresAllowed = device.getFeaturesAllowed();
                Log.d(TAG, "Using default vehicle(0)=" + device.getVehicleName());
            }
        }

        // Must run before the fetch so that mRecyclerView exists when the callback attaches the
        // adapter.
        initViews(view);
        //load maintenance items in background
        loadVehicleMaintenanceItemJSON();


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_maintenance_listview, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu through the activity's inflater; the inflater passed in is not used.
        mainActivity.getMenuInflater().inflate(R.menu.maintenance_alerts_menu, menu);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //inform the fragment manager that this fragment, has menu items to contribute
        setHasOptionsMenu(true);
        //retain this fragment when activity is re-initialized (ex. orientation change)
        setRetainInstance(true);
        // Relies on mainActivity, which onViewCreated sets; that callback runs before this one.
        mainActivity.fab.hide();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case R.id.action_start_end_dates:
                // Only the start date picker is shown, and choosing a date starts the refetch.
                showStartDatePicker();
                return true;
            case R.id.action_add_maintenance:
                // Opens the editor in add mode: isAdd is true, there is no item object, the
                // vehicle name is empty and featuresAllowed is 1, all keyed to the current imei.
                // The transaction replaces content_frame and goes on the back stack so that Back
                // returns to this list. This case has no return, so the result comes from the
                // superclass.
                Fragment fragment = new MaintenanceEditAlertFragment();

                Bundle args = new Bundle();
                args.putString("imei", imei);
                args.putString("vehicleName", "");
                args.putLong("featuresAllowed", 1);
                args.putSerializable("Object", null);
                args.putBoolean("isAdd", true);
                fragment.setArguments(args);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void initViews(View view) {

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Tells RecyclerView that adapter changes never change its own size, so it can skip a full
        // relayout.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(TAG, "Search option text: " + newText);
                // Each change to the text refilters the adapter through its Filter.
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

    private void loadVehicleMaintenanceItemJSON() {

        // Clearing first means the callback reads only what this request stores, not an earlier
        // result.
        userLocalStore.saveJsonStringVehicleMaintenanceItem("");
        updateSubTitle(subTitle);
        progressBar.setVisibility(View.VISIBLE);
        ServerRequests serverRequest = new ServerRequests(mainActivity);
        // The initial load sends an empty start date, and startdate is reset to match what is
        // sent.
        startdate = "";
        serverRequest.fetchVehicleMaintenanceItemInBackground(imei, "", new GetDailyEventsCallBack() {
            @Override
            public void done(int status) {
                // Hides the spinner for every outcome, before parsing.
                progressBar.setVisibility(View.GONE);
                String maintenanceJson = userLocalStore.getJsonStringVehicleMaintenanceItem();
                Gson gson = new Gson();
                // The result is read from UserLocalStore, not from the status argument. An empty
                // or missing string parses to null.
                mMaintenanceItemList = gson.fromJson(maintenanceJson, new TypeToken<List<VehicleMaintenanceItem>>() {
                }.getType());

                // An empty result only shows a toast, and any adapter attached earlier stays in
                // place.
                if (mMaintenanceItemList == null || mMaintenanceItemList.size() == 0) {
                    Toast.makeText(mainActivity, "No Maintenance Items found!", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // A new adapter is built each time, with this fragment as its click listener
                    // so that toggles reach getOnclickItem.
                    mAdapter = new MaintenanceAlertsAdapter(mainActivity, mMaintenanceItemList,MaintenanceAlertsFragment.this);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }

            }
        });

    }

    private void generateVehicleMaintenanceItemForDate() {
        userLocalStore.saveJsonStringVehicleMaintenanceItem("");

        // Both dates being null means nothing has set them yet, so both default to empty strings.
        if (startdate == null && enddate == null) {
            startdate = "";
            enddate = "";
        }
        if (!Utils.isNetworkAvailable(mainActivity)) {
            Toast.makeText(mainActivity, "No internet available!", Toast.LENGTH_LONG).show();
            return;
        }
        // The stored daily report events are also cleared before the request.
        userLocalStore.saveJsonStringDailyReportEvents("");
        progressBar.setVisibility(View.VISIBLE);
        ServerRequests serverRequest = new ServerRequests(mainActivity);
        // Only startdate is sent; enddate does not reach the request.
        serverRequest.fetchVehicleMaintenanceItemInBackground(imei, startdate, new GetDailyEventsCallBack() {
            @Override
            public void done(int status) {
                progressBar.setVisibility(View.GONE);
                String maintenanceJson = userLocalStore.getJsonStringVehicleMaintenanceItem();
                Gson gson = new Gson();
                mMaintenanceItemList = gson.fromJson(maintenanceJson, new TypeToken<List<VehicleMaintenanceItem>>() {
                }.getType());

                // With no items the earlier rows go too, so no row indexes the emptied list.
                if (mMaintenanceItemList == null || mMaintenanceItemList.size() == 0) {
                    mRecyclerView.setAdapter(null);
                    Toast.makeText(mainActivity, "No Maintenance activities found!", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    mAdapter = new MaintenanceAlertsAdapter(mainActivity, mMaintenanceItemList,MaintenanceAlertsFragment.this);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }

            }
        });

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {

        // Acts once per press, on key release. A null name with POP_BACK_STACK_INCLUSIVE pops
        // every back stack entry, not just the top one.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            FragmentManager fm = getFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }
        return false;
    }

    public void showStartDatePicker() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months start at 0, so 1 is added. Each part is padded with a leading
                // zero when under 10: monthOfYear 2 and dayOfMonth 5 give the year followed by
                // "-03-05".
                int m = (monthOfYear + 1);
                String syear = "";
                if (year < 10) {
                    syear = "0" + year;
                } else {
                    syear = "" + year;
                }

                String smonth = "";

                if (m < 10) {
                    smonth = syear + "-" + "0" + m;
                } else {
                    smonth = syear + "-" + m;
                }
                String sday = "";
                if (dayOfMonth < 10) {
                    sday = smonth + "-" + "0" + dayOfMonth;
                } else {
                    sday = smonth + "-" + dayOfMonth;
                }
                // The date is stored before the fetch because
                // generateVehicleMaintenanceItemForDate reads startdate.
                startdate = sday;
                set_start_date = true;

                generateVehicleMaintenanceItemForDate();
            }
        }, year, month, day);
        dialog.setTitle("Vehicle Event Date");
        dialog.show();
    }

    public void showEndDatePicker() {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Formats the date the same way as the start picker: the month starts at 0 and
                // gets 1 added, and each part is padded to two digits.
                int m = (monthOfYear + 1);
                String syear = "";
                if (year < 10) {
                    syear = "0" + year;
                } else {
                    syear = "" + year;
                }

                String smonth = "";

                if (m < 10) {
                    smonth = syear + "-" + "0" + m;
                } else {
                    smonth = syear + "-" + m;
                }
                String sday = "";
                if (dayOfMonth < 10) {
                    sday = smonth + "-" + "0" + dayOfMonth;
                } else {
                    sday = smonth + "-" + dayOfMonth;
                }
                // The date is only stored; no fetch starts from here.
                enddate = sday;
                set_end_date = true;
            }
        }, year, month, day);
        dialog.setTitle("End Date");
        dialog.show();
    }

    public void updateSubTitle(String subTitle) {
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subTitle);
        }
    }

   /**
    * Called from the adapter when an item's switch is toggled. It sends status "0" when wasEnabled
    * is true and "1" otherwise, together with the item's id.
    */
   @Override
    public void getOnclickItem(int position,boolean wasEnabled)
    {
        String status;
        // This is checked first, so an offline toggle sends nothing and the spinner is never
        // shown.
        if (!Utils.isNetworkAvailable(mainActivity)) {
            Toast.makeText(mainActivity, "No internet available!", Toast.LENGTH_LONG).show();
            return;
        }

       if(wasEnabled)
          status="0";
       else
           status="1";

      progressBar.setVisibility(View.VISIBLE);
      // position must index mMaintenanceItemList as the adapter last received it.
      VehicleMaintenanceItem item=mMaintenanceItemList.get(position);
      String itemId=String.valueOf(item.getId());
      ServerRequests serverRequest = new ServerRequests(mainActivity);
      serverRequest.fetchVehicleMaintenanceItemEnableBackground(imei,status,itemId,new MaintenanceCallBack() {

           @Override
           public void done(int statusCode,String result) {
               // Only a success status is parsed. The reply's "message" is shown as a toast, and
               // JSON errors are caught and printed.
               if(Constants.API_SUCCESS==statusCode) {
                   JSONObject reply=null;
                   try {
                       reply = new JSONObject(result);
                       String message=reply.getString("message");
                       Toast.makeText(getActivity(),message, Toast.LENGTH_SHORT).show();

                   } catch (Exception e) {
                       e.printStackTrace();
                   }
               }
               // Runs for every status, so the spinner never stays on after a reply.
               progressBar.setVisibility(View.GONE);

           }
       });

    }

}
