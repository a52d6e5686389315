/*
 * Lists the stored vehicles, either all of them or only those whose status index matches the
 * position argument, and keeps the action bar title and subtitle in step with that choice.
 * onViewCreated reads the position and sets the title; loadDeviceJSON then parses the devices kept
 * by UserLocalStore and attaches a DeviceAdapter. The refresh action fetches device data in the
 * background, and its callback records the hit time and reloads the list from the store. A back
 * press on this view empties the back stack and shows DashboardFragment, and the menu also offers
 * search and a default start page choice.
 */
package com.brisalio.live.vehicletrack;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brisalio.live.vehicletrack.models.Device;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VehicleSummaryFragment extends Fragment implements View.OnKeyListener {
    private static final String TAG = "VehicleSummary";
    /**
     * 0 shows every vehicle; 1 to 5 select a status index, titled Moving, Idle, Waiting, No GPS
     * and Offline below.
     */
    private int position=0;
    private RecyclerView mRecyclerView;
    private DeviceAdapter mAdapter;
    /**
     * Holds everything parsed from the store; mDeviceUpdatedList holds the subset shown for a
     * non-zero position.
     */
    private ArrayList<Device> mDeviceList;
    private ArrayList<Device> mDeviceUpdatedList = new ArrayList<>();
    private HomeActivity mainActivity;
    UserLocalStore userLocalStore = null;
    AlertDialog alertDialog;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_vehicle_summary, container,
                false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Objects.requireNonNull(getActivity()).setTitle("Vehicles");
        setHasOptionsMenu(true);
        mainActivity = (HomeActivity) getActivity();
        // Reset on every view creation, so a retained instance falls back to 0 when no argument is
        // given.
        position=0;
        Bundle bundle = this.getArguments();
        if(bundle!=null && bundle.size()>0) {
            position=bundle.getInt("position", 0);
        }
        //set title as per the position
        if(position==0){
            Objects.requireNonNull(getActivity()).setTitle("All Vehicles");
        }else if(position==1){
            Objects.requireNonNull(getActivity()).setTitle("Moving");
        }else if(position==2){
            Objects.requireNonNull(getActivity()).setTitle("Idle");
        }else if(position==3){
            Objects.requireNonNull(getActivity()).setTitle("Waiting");
        }else if(position==4){
            Objects.requireNonNull(getActivity()).setTitle("No GPS");
        }else if(position==5){
            Objects.requireNonNull(getActivity()).setTitle("Offline");
        }
        userLocalStore = new UserLocalStore(mainActivity);
        progressBar = (ProgressBar) mainActivity.findViewById(R.id.progressBar);
        initViews(view);
        // loadDeviceJSON needs the RecyclerView from initViews and the position read above.
        loadDeviceJSON();
        updateSubTitle();

        //call the on key event in the fragment layer:
        view.setFocusableInTouchMode(true);
        // A view only receives key events while it has focus, so this focus request is what lets
        // onKey see the back key; being focusable in touch mode allows that after touch input.
        view.requestFocus();
        view.setOnKeyListener(this);
    }

    private void initViews(View parentView) {
        mRecyclerView = (RecyclerView) parentView.findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(parentView.getContext());
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the RecyclerView itself only logs the view id.
                Log.d(TAG, "On click recycler list"+v.getId());
            }
        });

    }


    /**
     * Re-parses the stored devices on every call, so after a refresh the list reflects whatever is
     * stored at that moment.
     */
    private void loadDeviceJSON() {

        String jsonDevices = userLocalStore.getJsonStringDevices();
        mDeviceList = new Gson().fromJson(jsonDevices, new TypeToken<List<Device>>() {
        }.getType());

        // For position 2, only devices with getStatus_idx() == 2 (titled Idle) are passed to the
        // adapter.
        if(position>0){//get list with selected pos
            filterVehiclesWithPosition();
            mAdapter = new DeviceAdapter(mainActivity, mDeviceUpdatedList);
            mRecyclerView.setAdapter(mAdapter);
        }else {
            mAdapter = new DeviceAdapter(mainActivity, mDeviceList);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mainActivity.getMenuInflater().inflate(R.menu.vehicle_summary, menu);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        // Depends on mainActivity, which onViewCreated sets before this callback.
        mainActivity.fab.hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_search) {
            Log.d(TAG, "vehicle summary option search");
            // Listeners are attached each time the search item is selected, on the SearchView that
            // item holds.
            search((SearchView) item.getActionView());
            return true;
        }
        if (id == R.id.action_refresh) {
            Log.d(TAG, "vehicle summary option refresh");
            // Shown before the network check, and hidden again in both branches.
            progressBar.setVisibility(View.VISIBLE);
            if (Utils.isNetworkAvailable(mainActivity)) {
                ServerRequests serverRequestObj = new ServerRequests(mainActivity);
                serverRequestObj.fetchDeviceDataInBackground(new GetDeviceDataCallBack() {
                    @Override
                    public void done(int hitStatus) {
                        progressBar.setVisibility(View.GONE);
                        Log.d(TAG, "DeviceApiRequest HitStatus:" + hitStatus);
                        // Saves the hit time in seconds when the fetch succeeded (hitStatus 1); the
                        // subtitle is derived from this value.
                        if (hitStatus == 1) {
                            userLocalStore.setLastApiHitTime(System.currentTimeMillis() / 1000);
                        }
                        // Runs whatever the status, so after a failed fetch the subtitle still
                        // shows the previous hit time and the stored list is reloaded.
                        updateSubTitle();
                        loadDeviceJSON();
                    }
                });
            } else {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(mainActivity, "No internet connection!", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (id == R.id.action_start_page) {
            CreateAlertDialogWithRadioButtonGroup();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Feeds each query text change to the DeviceAdapter's filter. The mAdapter field is read on
     * every change, so the filter follows the adapter that a refresh creates.
     */
    private void search(final SearchView searchView) {

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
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
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                return true;
            }
        });
    }

    /**
     * Builds a full-width dialog anchored to the bottom from bottom_sheet_menu; each of its four
     * icons shows a toast and then dismisses the dialog.
     */
    public void openBottomSheet(Context context){
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_menu, null);
        ImageView save= (ImageView) view.findViewById(R.id.save);
        ImageView edit= (ImageView) view.findViewById(R.id.edit);
        ImageView print= (ImageView) view.findViewById(R.id.print);
        ImageView share= (ImageView) view.findViewById(R.id.share);
        Dialog bottomSheetDialog = new Dialog (context, R.style.MaterialDialogSheet);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setCancelable(true);
        // The window is sized and pinned to the bottom after setContentView and before show.
        bottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomSheetDialog.show();
        save.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(context, "Saving...", Toast.LENGTH_LONG).show();
                        bottomSheetDialog.dismiss();
                    }
                }
        );
        edit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(context, "Editing...", Toast.LENGTH_LONG).show();
                        bottomSheetDialog.dismiss();
                    }
                }
        );
        print.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(context, "Printing...", Toast.LENGTH_LONG).show();
                        bottomSheetDialog.dismiss();
                    }
                }
        );
        share.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(context, "Sharing...", Toast.LENGTH_LONG).show();
                        bottomSheetDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Rebuilds mDeviceUpdatedList from the devices whose status index equals position; when no
     * devices are stored, the list keeps its previous contents.
     */
    private void filterVehiclesWithPosition() {
        if (mDeviceList != null) {
            // Cleared first so that repeated refreshes do not append duplicates.
            mDeviceUpdatedList.clear();
            for (int i = 0; i < mDeviceList.size(); i++) {
                Device device = mDeviceList.get(i);
                if (device.getStatus_idx()==position) {
                    Log.d(TAG, "Adding: position="+position+", vehicle="+device.getVehicleName()+", status="+device.getStatus()+", status_idx="+device.getStatus_idx());
                    mDeviceUpdatedList.add(device);
                }
            }
            Log.d(TAG, "filterVehiclesWithPosition Array mDeviceUpdatedList Size: " + mDeviceUpdatedList.size() +", position="+position);
        }
    }

    /**
     * Shows the last recorded fetch time as formatted by Utils.lastCheckInTime; with no recorded
     * time (0 or less) the subtitle is blanked.
     */
    public void updateSubTitle(){
        String subtitle="";
        if(userLocalStore.getLastApiHitTime()>0) {
            subtitle = Utils.lastCheckInTime(userLocalStore.getLastApiHitTime(), 0);
        }
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.i(TAG, "keyCode: " + keyCode);
        // Only the release of the back key is handled here; the press itself is not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(event.getAction() == KeyEvent.ACTION_UP){
                Log.i(TAG, "onKey Back listener is working!!!");
                // Popping inclusively clears every back stack entry, so the replacement below
                // starts from an empty back stack.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                DashboardFragment fragment = new DashboardFragment();
                FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                // The transaction is not added to the back stack.
                fragmentTransaction.commit();
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the user pick the default start page from Constants.startPage and saves the chosen
     * index through UserLocalStore.
     */
    public void CreateAlertDialogWithRadioButtonGroup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Select Default Starting Page");
        // -1 preselects nothing, and a tap saves the choice at once with no confirm button.
        builder.setSingleChoiceItems(Constants.startPage, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                userLocalStore.setStartPage(item);
                Toast.makeText(getActivity(),"Start Page is "+Constants.startPage[item],Toast.LENGTH_SHORT).show();
                // alertDialog is assigned below before show, so here it always refers to this
                // dialog.
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }
}
