/*
 * Shows every device in the stored device list on one clustered Google map and refreshes it on a
 * timer while the view exists. When the MapView's map is ready, the fragment sets up a
 * ClusterManager and, if the network is available, a Timer that fetches device data at once and
 * then every 30 seconds. Each fetch callback parses the device JSON held in UserLocalStore,
 * redraws all cluster items and updates the action-bar subtitle. Tapping a vehicle fills and
 * expands a bottom sheet with its details. The map type is cycled from the options menu and saved,
 * and the camera is fitted to all devices only on the first draw of each view.
 */
package com.brisalio.live.vehicletrack;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brisalio.live.vehicletrack.models.Device;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Needs a HomeActivity host: it casts the activity to that type and uses its fab and support
 * action bar.
 */
public class GroupTrackingFragment extends Fragment implements OnMapReadyCallback, View.OnKeyListener {
    private static final String TAG= "GroupMap";
    // Google Map
    private GoogleMap googleMap;
    /**
     * Loaded from UserLocalStore in onViewCreated, applied in the map-ready callback, and advanced
     * by the map-type menu item.
     */
    private int lastMapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private ProgressBar progressBar;
    UserLocalStore userLocalStore = null;
    /**
     * Replaced as a whole by each fetch callback with the parsed device JSON; drawGroupMapMarkers
     * iterates it, so it must be non-null when that runs.
     */
    private ArrayList<Device> mDeviceList= null;
    private ArrayList<Marker> markerArrayList = new ArrayList<>();
    /**
     * Created only in the map-ready callback and only when the network is available, so it can
     * stay null; cancelled in both onDestroyView and onDestroy.
     */
    private Timer timer;
    private final Handler handler = new Handler();
    private Runnable runnable;
    /**
     * Caps how far the user can zoom in; applied through setMaxZoomPreference when the map is
     * ready.
     */
    private static float MAX_ZOOM_LEVEL = 17.0f;
    private float MIN_HEADING_CHANGE = 45f;
    private int MARKER_ROTATION_DURATION_SECONDS = 500;
    private HomeActivity mainActivity;
    BottomSheetBehavior sheetBehavior;
    TextView tvVehicleName;
    TextView tvAddress;
    TextView tvStatus;
    TextView tvTimestamp;
    TextView tvD1_status;
    TextView tvTodaysOdo;
    MapView mMapView;

    /**
     * Stays 0 until the first draw with at least one device fits the camera, then becomes 1, so
     * later refreshes leave the camera where the user moved it; onDestroyView sets it back to 0.
     */
    private int autoRefreshCount = 0;
    /**
     * Holds every vehicle item on the map; it is built in the map-ready callback, so
     * drawGroupMapMarkers can only run after that callback.
     */
    private ClusterManager<MyItem> mClusterManager;
    private static int movingDurationBetweenPoint = 20000; //20 seconds


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Group Tracking");
        setHasOptionsMenu(true);

        mainActivity = (HomeActivity) getActivity();
        userLocalStore = new UserLocalStore(mainActivity);
        lastMapType = userLocalStore.getLastMapType();
        movingDurationBetweenPoint = userLocalStore.getMovingDurationBetweenPoint();

        //Initialise google maps
        checkPlayServices();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_grouplive_tracking, container, false);

        View bottomSheet = v.findViewById(R.id.group_bottom_sheet);

        // The spinner stays hidden until a fetch starts and is hidden again in that fetch's
        // callback.
        progressBar =  (ProgressBar)bottomSheet.findViewById(R.id.progressBar_cyclic);
        progressBar.setVisibility(View.GONE);
        tvVehicleName = (TextView) bottomSheet.findViewById(R.id.vehicleName);
        tvAddress = (TextView) bottomSheet.findViewById(R.id.address);
        tvStatus = (TextView) bottomSheet.findViewById(R.id.status);
        tvTimestamp = (TextView) bottomSheet.findViewById(R.id.timestamp);
        tvD1_status = (TextView) bottomSheet.findViewById(R.id.d1_status);
        // Shown only when a tapped vehicle has non-empty D1 status text.
        tvD1_status.setVisibility(View.GONE);
        tvTodaysOdo = (TextView) bottomSheet.findViewById(R.id.todaysOdo);

        // Hide the details sheet until a vehicle is selected
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Gets the MapView from the XML layout and creates it
        mMapView = (MapView) v.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();// needed to get the map to display immediately

        // A failure here is only printed; setup carries on and still requests the map.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        }catch(Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                UiSettings mapSettings = map.getUiSettings();
                mapSettings.setMapToolbarEnabled(true);
                mapSettings.setZoomControlsEnabled(true);

                googleMap.setMapType(lastMapType);
                googleMap.setBuildingsEnabled(true);
                googleMap.setIndoorEnabled(true);
                googleMap.setTrafficEnabled(true);
                googleMap.setBuildingsEnabled(true);
                googleMap.setMaxZoomPreference(MAX_ZOOM_LEVEL);

                mClusterManager = new ClusterManager<>(mainActivity, googleMap);
                // The cluster manager regroups items when the camera stops moving and passes
                // marker taps to the item click listener set in drawGroupMapMarkers.
                googleMap.setOnCameraIdleListener(mClusterManager);
                googleMap.setOnMarkerClickListener(mClusterManager);

                CustomClusterRenderer renderer = new CustomClusterRenderer(mainActivity, googleMap, mClusterManager);
                // Cluster changes are drawn without animation.
                mClusterManager.setAnimation(false);
                mClusterManager.setRenderer(renderer);
                // Network availability is checked once, here; with no connection only the toast
                // shows, and this view never refreshes.
                if(Utils.isNetworkAvailable(mainActivity)) {
                    // Auto Refresh every 30 seconds
                    timer = new Timer();
                    // A delay of 0 ms makes the first fetch start at once; the timer's own thread
                    // then repeats it every 30000 ms.
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            updateLiveVehicleData();

                        }
                    }, 0, 30000);
                }
                else {
                    Toast.makeText(mainActivity, "No internet connection!", Toast.LENGTH_LONG).show();
                }
            }
        });

        return v;
    }

    /**
     * Called on the timer thread, so the progress-bar changes are posted to the UI thread. The
     * fetch callback parses whatever device JSON the store holds, whatever the status, and then
     * redraws the markers and the subtitle. Only a successful status updates the last-update time.
     */
    private void updateLiveVehicleData() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        ServerRequests serverRequests = new ServerRequests(mainActivity);
        serverRequests.fetchDeviceDataInBackground(new GetDeviceDataCallBack() {
            @Override
            public void done(int status) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // Stored in seconds since the epoch, only when the fetch succeeded. updateSubTitle
                // shows it only when it is greater than 0.
                if (status == Constants.API_SUCCESS) userLocalStore.setLastApiHitTime(System.currentTimeMillis() / 1000L);
                String jsonStringDevices = userLocalStore.getJsonStringDevices();
                Gson gson = new Gson();
                // Gson turns the stored JSON array into a list of Device objects, replacing the
                // previous list.
                mDeviceList = gson.fromJson(jsonStringDevices, new TypeToken<List<Device>>(){}.getType());
                drawGroupMapMarkers();
                updateSubTitle();
            }
        });

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

    }


    /**
     * Rebuilds the whole picture on each refresh. Everything on the map and in the cluster manager
     * is cleared, one item is added per device while the bounds grow to include it, and the camera
     * is fitted only on the first draw. For example, with devices at (10, 20) and (12, 22), the
     * bounds span latitudes 10 to 12 and longitudes 20 to 22.
     */
    protected void drawGroupMapMarkers() {
        if(googleMap != null)
            googleMap.clear();
        if(markerArrayList != null)
            markerArrayList.clear();
        if(mClusterManager != null)
            mClusterManager.clearItems();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // add markers for all devices
        for (int i = 0; i < mDeviceList.size(); i++) {
            final Device device = mDeviceList.get(i);

            final LatLng latLng = new LatLng(device.getLat(), device.getLng());
            builder.include(latLng);
            String name    = device.getVehicleName();

            // Set Bottom Sheet behaviour to see details from Bottom
            mClusterManager.addItem(new MyItem(latLng.latitude, latLng.longitude, name, "", device.isIgnitionOn(), device.getHeading(), device.getSpeed(), device));
            // One listener serves all items; it reads the tapped item's own Device, not the loop
            // variable.
            mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyItem>() {
                @Override
                public boolean onClusterItemClick(MyItem item) {
                    Device device = item.getDeviceObject();
                    tvVehicleName.setText(device.getVehicleName());
                    tvTimestamp.setText(device.getTimestamp());
                    tvTodaysOdo.setText("Travelled " + device.getTodaysODO() + " Kms today");
                    tvAddress.setText(device.getAddress());
                    tvStatus.setText(device.getStatus());
                    // An empty D1 status hides the line, so text left from a vehicle tapped
                    // earlier is not shown.
                    if(item.getD1Status(device).length() > 0) {
                        tvD1_status.setVisibility(View.VISIBLE);
                        tvD1_status.setText(item.getD1Status(device));
                    } else {
                        tvD1_status.setVisibility(View.GONE);
                    }

                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    // Returning false leaves the cluster manager's default marker-click behaviour
                    // in place after the sheet opens.
                    return false;
                }
            });
        }

        /********************************************
         * Set the cluster renderer for ALL markers
         * ******************************************/
        CustomClusterRenderer renderer = new CustomClusterRenderer(mainActivity, googleMap, mClusterManager);
        // A new renderer is set after the items are added, with animation off as in the map-ready
        // callback.
        mClusterManager.setAnimation(false);
        mClusterManager.setRenderer(renderer);

        //center on all markers on the first load of the view only
        if(autoRefreshCount == 0 && !mDeviceList.isEmpty()) {
            // Group Zoom
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 10);
            // The padding of 10 pixels keeps edge markers off the border. With a single device the
            // bounds shrink to one point, so the zoom is limited by the 17 cap.
            googleMap.animateCamera(cameraUpdate);
            autoRefreshCount++;
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // MapView needs each lifecycle event forwarded to it.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * The timer refreshes this view's map, so it stops with the view; the map-ready callback of
     * the next view starts a new one, and that view's first load is centred again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(timer != null) timer.cancel();
        autoRefreshCount = 0;
    }

    @Override
    public void onDestroy() {
        // Because the instance is retained, this runs when the fragment is finally removed, not on
        // a configuration change.
        super.onDestroy();
        if(timer != null) timer.cancel();
        if(handler != null) handler.removeCallbacks(runnable);
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the map-type menu through the activity's menu inflater.
        mainActivity.getMenuInflater().inflate(R.menu.grouplivetracking_menu, menu);
    }

    /*
    * Change Map Type
    * Normal
    * Satelite
    * Terrain
    * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cycles normal, satellite, terrain, then normal again; any other stored type, such as
        // hybrid, goes back to normal. The item does nothing before the map is ready. The choice
        // is saved, so the next view starts with it.
        int id = item.getItemId();
        if(id == R.id.action_map_type) {
            if(googleMap == null) {
                return super.onOptionsItemSelected(item);
            }
            if (lastMapType == GoogleMap.MAP_TYPE_NORMAL) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                lastMapType = GoogleMap.MAP_TYPE_SATELLITE;
                if(userLocalStore != null) userLocalStore.setLastMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (lastMapType == GoogleMap.MAP_TYPE_SATELLITE) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                lastMapType = GoogleMap.MAP_TYPE_TERRAIN;
                if(userLocalStore != null) userLocalStore.setLastMapType(GoogleMap.MAP_TYPE_TERRAIN);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                lastMapType = GoogleMap.MAP_TYPE_NORMAL;
                if(userLocalStore != null) userLocalStore.setLastMapType(GoogleMap.MAP_TYPE_NORMAL);
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when Play services reports SUCCESS. A resolvable error shows the Play
     * services dialog. Any other error shows an alert that finishes the hosting activity when
     * dismissed.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mainActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(mainActivity, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(getResources().getString(R.string.title_play_service_message));
                builder.setCancelable(true);
                builder.setMessage(getResources().getString(R.string.play_service_message));
                builder.setPositiveButton(getResources().getString(R.string.ok_button),
                        null);
                builder.setOnDismissListener(dialog -> mainActivity.finish());
                builder.show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment instance and its fields are kept across configuration changes; the timer
        // is made anew with each view.
        setRetainInstance(true);
        // Hides the host's floating action button while this screen is shown.
        mainActivity.fab.hide();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only the key release acts, so one press pops once. Popping to a null name with the
        // inclusive flag empties the whole back stack.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }

        return false;
    }

    /**
     * A stored time of 0 clears the subtitle; any positive time shows as "Updated " followed by
     * the time formatted by Utils.getDateTime.
     */
    public void updateSubTitle() {
        String subTitle = "";
        if(userLocalStore.getLastApiHitTime() > 0) {
            subTitle = "Updated " + Utils.getDateTime(userLocalStore.getLastApiHitTime());
        }
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if(actionBar != null) actionBar.setSubtitle(subTitle);
    }

}
