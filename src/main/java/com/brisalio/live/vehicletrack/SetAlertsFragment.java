/*
 * Lists the alerts of one vehicle and lets the user filter and reload them. onViewCreated picks
 * the vehicle imei from the fragment arguments, or else from the first device in the device JSON
 * cached in UserLocalStore. It then builds the list view and calls loadAlertsJSON. That method
 * asks ServerRequests for the alerts in the background, and its callback parses the alert JSON
 * held by UserLocalStore into a fresh AlertsAdapter. The search action filters through that
 * adapter, the refresh action reruns the load when a network is present, and the back key clears
 * the whole fragment back stack.
 */
package com.brisalio.live.vehicletrack;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brisalio.live.vehicletrack.models.Alert;
import com.brisalio.live.vehicletrack.models.Device;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SetAlertsFragment extends Fragment implements View.OnKeyListener {
    private static final String TAG = "ALERTS";
    private HomeActivity mainActivity;
    private RecyclerView mRecyclerView;
    private ArrayList<Alert> mAlertUpdatedList = new ArrayList<Alert>();
    /**
     * The list handed to the adapter; each load replaces it with a newly parsed list.
     */
    private ArrayList<Alert> mAlertList;
    private AlertsAdapter mAdapter;
    private ProgressBar progressBar;
    UserLocalStore userLocalStore = null;
    private ArrayList<Device> mDeviceList = null;
    Device device = null;
    /**
     * Identifies the vehicle whose alerts are fetched; it is set once in onViewCreated.
     */
    String imei;
    String vehicleName;
    long featuresAllowed;



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // "Vehicles" is only a fallback title, replaced below by the vehicle name when one is
        // known.
        Objects.requireNonNull(getActivity()).setTitle("Vehicles");
        setHasOptionsMenu(true);
        mainActivity = (HomeActivity) getActivity();
        userLocalStore = new UserLocalStore(mainActivity);
        progressBar = mainActivity.findViewById(R.id.progressBar);
        String deviceJsonStr = userLocalStore.getJsonStringDevices();
        // Gson returns null for a null string, so the device list may be null; the branch below
        // checks for that.
        mDeviceList = new Gson().fromJson(deviceJsonStr, new TypeToken<List<Device>>() {}.getType());


        Bundle b = getArguments();
        // A bundle with no entries is treated like missing arguments. Missing keys give a null
        // imei or name and zero features, and a null name keeps the "Vehicles" title.
        if (b != null && b.size()>0) {
            imei = b.getString("imei",null);
            vehicleName = b.getString("vehicleName",null);
            featuresAllowed = b.getLong("featuresAllowed",0);
            if(vehicleName!=null){
                getActivity().setTitle(vehicleName);
            }
        }else{
            // An empty or absent device list leaves device null, so imei and vehicleName stay null
            // as well.
            if(mDeviceList!=null && mDeviceList.size()>0){
                device = mDeviceList.get(0);
            }
            if(device!=null){
                getActivity().setTitle(device.getVehicleName());
                imei=device.getImei();
                vehicleName=device.getVehicleName();
                featuresAllowed=device.getFeaturesAllowed();
            }
        }

        // initViews runs first so that mRecyclerView exists before the callback of loadAlertsJSON
        // sets an adapter on it.
        initViews(view);
        loadAlertsJSON();
        updateSubTitle();

        // handling back press
        view.setFocusableInTouchMode(true);
        // The root view must be focusable and focused, or key events such as back never reach the
        // onKey listener set below.
        view.requestFocus();
        view.setOnKeyListener(this);
    }

    private void initViews(View view){
        mRecyclerView = view.findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        // The click listener only logs the clicked view id.
        mRecyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "On click recycler list" + view.getId());
            }
        });

    }


    private void loadAlertsJSON() {
        // The bar is shown here and hidden in the callback whatever hitStatus is, so a failed
        // fetch still clears it.
        progressBar.setVisibility(View.VISIBLE);
        ServerRequests serverRequest = new ServerRequests(mainActivity);
        serverRequest.fetchAlertsInBackground(imei, new GetAlertsCallBack() {
            @Override
            public void done(int hitStatus) {
                Log.d(TAG, "loadAlertsJSON HitStatus:" + hitStatus);
                progressBar.setVisibility(View.GONE);
                // The list is rebuilt from the stored alert JSON regardless of hitStatus, so after
                // a failed fetch it shows whatever that store holds at that point.
                String alertJsonString = userLocalStore.getJsonStringAlerts();
                // A new adapter replaces the old one on every load. Search filtering acts on
                // mAdapter, so text typed before this callback has run filters nothing.
                mAlertList = new Gson().fromJson(alertJsonString, new TypeToken<List<Alert>>() {}.getType());
                mAdapter = new AlertsAdapter(mainActivity, mAlertList);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // setHasOptionsMenu(true), called in onViewCreated and onActivityCreated, is what makes
        // the activity ask this fragment for this menu.
        mainActivity.getMenuInflater().inflate(R.menu.setalerts_menu, menu);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps its fields across configuration changes, but onViewCreated
        // still runs for each new view and reloads the alerts.
        setRetainInstance(true);
        mainActivity.fab.hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            Log.d(TAG, "vehicle summary option search");
            // The query listener is attached in search() from this handler, once for each
            // selection of the search item.
            SearchView searchView = (SearchView) item.getActionView();
            search(searchView);
            return true;
        }

        if (id == R.id.action_refresh) {
            Log.d(TAG, "vehicle summary option refresh");
            progressBar.setVisibility(View.VISIBLE);
            // Without a network the bar is hidden again at once and nothing is fetched; otherwise
            // the load callback hides it.
            boolean isNetwork = Utils.isNetworkAvailable(mainActivity);
            if(!isNetwork){
                progressBar.setVisibility(View.GONE);
                Toast.makeText(mainActivity ,"No internet connection!", Toast.LENGTH_SHORT).show();
            } else {
                loadAlertsJSON();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(TAG, "Search option text: "+newText);
                // Until the first alerts callback has run there is no adapter to filter.
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(newText);
                }
                return true;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {

                // Returning true marks suggestion events as handled, so selecting or clicking a
                // suggestion does nothing further.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                return true;
            }
        });
    }



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_setalerts, container, false);
    }
    public void updateSubTitle() {
        String updatedTime="";
        // A stored hit time of zero or less leaves the subtitle empty; SplashActivity stores that
        // time in seconds.
        if(userLocalStore.getLastApiHitTime()>0) {
            updatedTime = Utils.lastCheckInTime(userLocalStore.getLastApiHitTime(), 0);
        }
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (null != actionBar) {
            actionBar.setSubtitle(updatedTime);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.i(TAG, "keyCode: " + keyCode);
        // Only the key-up of back acts, so one press pops once. popBackStack with a null name and
        // the inclusive flag removes every back stack entry. Other keys return false and keep
        // their normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Log.i(TAG, "onKey Back listener is working!!!");
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }else{
            return false;
        }
    }

}
