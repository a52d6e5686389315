/*
 * Shows the relay state of one vehicle and sends start or stop commands to it. onViewCreated finds
 * the screen's views and parses the device list cached in UserLocalStore. It picks the device by
 * the imei argument, or else takes the first cached one, and updateRefreshData copies that device
 * into the fields and labels. The start and stop buttons check the relay feature flag, read the
 * GPRS or SMS API mode from the radio group and call startStopApiCall with the current device. The
 * search action switches device through a dropdown of vehicle names, and refresh fetches fresh
 * data for the current imei.
 */
package com.brisalio.live.vehicletrack;

import android.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brisalio.live.vehicletrack.models.Device;
import com.brisalio.live.vehicletrack.models.DeviceReport;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StartStopFragment extends Fragment implements View.OnKeyListener  {
    private static final String TAG = "StartStop";
    private HomeActivity mainActivity;
    private RecyclerView mRecyclerView;
    private ArrayList<DeviceReport> mDailyEventUpdatedList = new ArrayList<DeviceReport>();
    private ArrayList<DeviceReport> mDailyReportList;
    private ProgressBar progressBar;
    private View mProgressView;
    Button startBtn, stopBtn;
    private RadioGroup radioModeGroup;
    private RadioButton radioModeButton;
    TextView tvVehicleName, tvAddress, tvDeviceRelayStatus, tvTimestamp;
    UserLocalStore userLocalStore = null;
    /**
     * Imei of the shown device, used by the refresh action. It starts empty and comes from the
     * argument or from the chosen device.
     */
    private String imei="";
    private ArrayList<Device> mDeviceList = null;
    Device device = null;

    /**
     * Copies of the shown device's values, written only in updateRefreshData.
     */
    String vehicleName,address,timestamp,deviceRelayStatus,deviceModel;
    long terminalInfo, featuresAllowed;
    String deviceType;
    /**
     * The mode sent with the command is 1 for GPRS and 2 for SMS API. It starts at -1 and keeps
     * its last value when neither radio button is checked.
     */
    int startStopMode = -1;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        mainActivity = (HomeActivity) getActivity();
        // mainActivity must be set before this call, which clears any subtitle already on the
        // action bar.
        updateSubTitle(null);

        userLocalStore = new UserLocalStore(mainActivity);
        progressBar = mainActivity.findViewById(R.id.progressBar);

        // These views are looked up through the activity, so they are found anywhere in the
        // activity's view hierarchy, not only in this fragment's view.
        startBtn = (Button) mainActivity.findViewById(R.id.startBtn);
        stopBtn = (Button) mainActivity.findViewById(R.id.stopBtn);
        tvVehicleName = (TextView) mainActivity.findViewById(R.id.vehicleName);
        tvAddress = (TextView) mainActivity.findViewById(R.id.address);
        tvDeviceRelayStatus = (TextView) mainActivity.findViewById(R.id.device_relaystatus);
        tvTimestamp = (TextView) mainActivity.findViewById(R.id.timestamp);
        radioModeGroup = (RadioGroup) mainActivity.findViewById(R.id.radioMode);


        String deviceJsonStr = userLocalStore.getJsonStringDevices();
        // Gson returns null for a null string, which is why the device list is null-checked below.
        mDeviceList = new Gson().fromJson(deviceJsonStr, new TypeToken<List<Device>>() {}.getType());
        Bundle bundle = getArguments();

        // The argument imei is kept even when no cached device matches it, so refresh can still
        // fetch that vehicle while the labels stay empty. A bundle with entries but no imei key
        // gives a null imei.
        if (bundle != null && bundle.size()>0) {
            imei = bundle.getString("imei",null);
            if(mDeviceList != null) {
                for (int i = 0; i < mDeviceList.size(); i++) {
                    // Matching ignores case and stops at the first device that matches.
                    if (mDeviceList.get(i).getImei().equalsIgnoreCase(imei)) {
                        device = mDeviceList.get(i);
                        break;
                    }
                }
            }
            if(device != null) {
                updateRefreshData(device);
            }
        }else{
            // Without arguments, the first cached device is shown and used as the title, and its
            // imei is the one the refresh action fetches.
            if(mDeviceList!=null && mDeviceList.size()>0){
                device = mDeviceList.get(0);
            }
            if (device != null) {
                imei = device.getImei();
                Objects.requireNonNull(getActivity()).setTitle(device.getVehicleName());
                updateRefreshData(device);
            }
        }
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // featuresAllowed is the value that updateRefreshData copied from the shown
                // device; if no device was shown, it is still 0.
                if (!Utils.isFeatureEnabled(featuresAllowed, Constants.ENABLE_RELAY_START_STOP_SMS)) {
                    showMessage("Relay Start/Stop not enabled for " + vehicleName + ". Please Contact Admin!");
                } else {
                    // getCheckedRadioButtonId returns -1 when nothing is checked, which matches
                    // neither id, so the mode keeps its previous value: -1 on the first press.
                    int selectedId = radioModeGroup.getCheckedRadioButtonId();
                    if(selectedId==R.id.radioGPRS)
                        startStopMode=1;
                    if(selectedId==R.id.radioSmsAPI)
                        startStopMode=2;
                    radioModeButton = (RadioButton) mainActivity.findViewById(selectedId);

                    startStopApiCall("start");

                }

            }
        });

        // This handler mirrors the start handler and differs only in sending "stop".
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!Utils.isFeatureEnabled(featuresAllowed, Constants.ENABLE_RELAY_START_STOP_SMS)) {
                    showMessage("Relay Start/Stop not enabled for " + vehicleName + ". Please Contact Admin!");
                } else {
                    int selectedId = radioModeGroup.getCheckedRadioButtonId();
                    if(selectedId==R.id.radioGPRS)
                        startStopMode=1;
                    if(selectedId==R.id.radioSmsAPI)
                        startStopMode=2;
                    radioModeButton = (RadioButton) mainActivity.findViewById(selectedId);

                    startStopApiCall("stop");

                }

            }
        });
        initViews(view);
    }

    private void startStopApiCall(String action){
        ServerRequests serverRequest = new ServerRequests(mainActivity);
        // device must be non-null here. The command takes imei, type, model and features from the
        // device object itself, not from the copied fields, and adds the current startStopMode.
        serverRequest.updateStartStopInBackground(device.getImei(),device.getDeviceType(),device.getDeviceModel(), action, device.getFeaturesAllowed(), startStopMode, new ApiCallBack() {
            @Override
            public void done(int hitStatus) {
                // Both outcomes toast the last API message from UserLocalStore; only when
                // hitStatus is not 1 is that message then cleared to empty.
                if (hitStatus == 1) {
                    Toast.makeText(mainActivity,userLocalStore.getLastApiMessage(),Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity,userLocalStore.getLastApiMessage(),Toast.LENGTH_LONG).show();
                    userLocalStore.setLastApiMessage("");
                }
            }
        });
    }
    private void showMessage(String status) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(status);
        // A null listener makes OK simply dismiss the dialog.
        alertDialogBuilder.setPositiveButton("OK",null);
        alertDialogBuilder.show();
    }


    private void initViews(View view){


    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_engine_start_stop, container, false);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mainActivity.getMenuInflater().inflate(R.menu.start_stop_menu, menu);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        // The floating action button is hidden while this screen is in use.
        mainActivity.fab.hide();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            SearchView searchView = (SearchView) item.getActionView();
            // The SearchView's text field is reached by the appcompat id search_src_text so it can
            // be restyled and given the vehicle-name suggestions.
            final SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) searchView
                    .findViewById(R.id.search_src_text);
            autoComplete.setHint("Search Vehicle");

            autoComplete.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            autoComplete.setTextColor(Color.GREEN);
            autoComplete.setDropDownBackgroundResource(android.R.color.white);

            // Suggestions follow the order of mDeviceList, with one name per device, so equal
            // names appear more than once.
            String[] suggestions = new String[mDeviceList.size()];
            for (int i=0;i<mDeviceList.size();i++){
                suggestions[i]=mDeviceList.get(i).getVehicleName();
            }

            ArrayAdapter<String> suggestionsAdapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_dropdown_item_1line, suggestions);
            autoComplete.setAdapter(suggestionsAdapter);
            autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(final AdapterView<?> adapterView, final View view, final int itemIndex, final long id)
                {
                    String queryString=(String)adapterView.getItemAtPosition(itemIndex);
                    autoComplete.setText("" + queryString);
                    // The dropdown position refers to the filtered list: with devices A, B, C,
                    // typing C leaves [C], itemIndex is 0 and get(0) gives A, and the name loop
                    // then replaces it with C. The positional pick survives only when no name
                    // matches, and with equal names the first device wins.
                    device = mDeviceList.get(itemIndex);
                    // the position refers to the filtered dropdown, so look the device up by its name
                    for (Device candidate : mDeviceList) {
                        if (queryString != null && queryString.equals(candidate.getVehicleName())) {
                            device = candidate;
                            break;
                        }
                    }
                    // Updating imei makes refresh fetch the chosen vehicle; collapsing the action
                    // view closes the search field.
                    imei = device.getImei();
                    updateRefreshData(device);
                    item.collapseActionView();
                }
            });
            autoComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the field opens the full dropdown only when at least one device
                    // exists.
                    if(mDeviceList.size()>0) {
                        autoComplete.showDropDown();
                    }
                }
            });
            return true;
        }

        // After starting the request, this branch falls through to the superclass call. The
        // callback replaces the shown device with the fetched one; a refused fetch gives null and
        // the shown device stays.
        if (id == R.id.action_refresh) {
            progressBar.setVisibility(View.VISIBLE);

            ServerRequests serverRequest = new ServerRequests(mainActivity);
            // imei may be empty (its initial value) or null (an argument bundle without that key)
            // when no device was picked.
            serverRequest.getVehicleData(imei, new DeviceObjCallBack() {
                @Override
                public void done(Device dev) {
                    progressBar.setVisibility(View.GONE);
                    if (dev != null) {
                        updateRefreshData(dev);
                    }
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }
    private void updateRefreshData(Device device){
        // This device becomes the current one, so start, stop and later refreshes act on it.
        this.device = device;
        vehicleName = this.device.getVehicleName();
        featuresAllowed=this.device.getFeaturesAllowed();
        // A null or empty address keeps the previous one, so switching to a device without an
        // address still shows the last address.
        if(this.device.getAddress()!=null && this.device.getAddress().length()>0)
            address = this.device.getAddress();
        terminalInfo = this.device.getTerminalInfo();
        deviceType = this.device.getDeviceType();
        timestamp = this.device.getTimestamp();
        deviceModel = this.device.getDeviceModel();

        tvVehicleName.setText(vehicleName);
        tvAddress.setText(address);
        tvTimestamp.setText(timestamp);
        String relayStatus = "Relay Connected\n(Send Stop Vehicle)";
        // When the relay flag from Constants is set in terminalInfo, the label reads disconnected
        // and suggests start; otherwise it reads connected and suggests stop.
        if(Utils.isFeatureEnabled(terminalInfo, Constants.TERMINFO_RELAY_CONNECTED)) {
            relayStatus = "Relay Disconnected\n(Send Start Vehicle)";
        }
        // Only the Concox, advvts and gpsbox types, in any case, show the relay text; for example,
        // type "CONCOX" and model "M1" give "CONCOX(M1)-Relay Connected…". deviceType must be
        // non-null for this comparison.
        if(deviceType.equalsIgnoreCase("Concox") || deviceType.equalsIgnoreCase("advvts") || deviceType.equalsIgnoreCase("gpsbox")){
            tvDeviceRelayStatus.setText(deviceType+"("+deviceModel+")-"+relayStatus);
        }else{
            tvDeviceRelayStatus.setText(deviceType+"("+deviceModel+")-No Relay Status");
        }
        // The title always follows the vehicle currently shown.
        mainActivity.setTitle(vehicleName);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.i(TAG, "keyCode: " + keyCode);
        // Acting only on key-up handles one back press once, and it clears the entire fragment
        // back stack, not just this fragment.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Log.i(TAG, "onKey Back listener is working!!!");
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Passing null, as onViewCreated does, clears the subtitle.
     */
    public void updateSubTitle(String updatedTime) {
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (null != actionBar) {
            actionBar.setSubtitle(updatedTime);
        }
    }
}
