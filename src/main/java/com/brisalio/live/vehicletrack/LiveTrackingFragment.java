/*
 * Shows one vehicle's live position on a map inside a fragment, with a bottom sheet of status
 * details below it. Once the map is ready and the network is up, a Timer polls the server every 30
 * s through updateLiveVehicleData. That method either places a new marker or glides the existing
 * one toward the reported position, using animateMarker for position and rotateMarker for heading,
 * and then fills the bottom sheet through setMarkerDetails. The vehicle comes from the fragment
 * arguments or the first stored device, and the search menu can switch it. Switching clears the
 * map and resets the shared marker, timestamp and camera flags, and the timer is cancelled when
 * the view or fragment is destroyed.
 */
package com.brisalio.live.vehicletrack;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnMapReadyCallback so the map callback in onCreateView can delegate to onMapReady,
 * and OnKeyListener so a back-key release pops the back stack.
 */
public class LiveTrackingFragment extends Fragment implements OnMapReadyCallback, View.OnKeyListener{

    /**
     * The MapView gets its lifecycle forwarded by hand: onCreate and onResume in onCreateView,
     * then onResume, onPause, onDestroy and onLowMemory below.
     */
    MapView mMapView;
    /**
     * Null until onMapReady runs; the traffic button and the search selection use it without a
     * null check, so they need the map to be ready.
     */
    private GoogleMap googleMap;
    /**
     * Set only when there are no arguments, to the first stored device.
     */
    Device device=null;
    UserLocalStore userLocalStore = null;
    private HomeActivity mainActivity;

    /**
     * Parsed from the stored JSON in onViewCreated; the search menu reads its size without a null
     * check.
     */
    private ArrayList<Device> mDeviceList=null;
    /**
     * Cycled NORMAL, SATELLITE, TERRAIN by the map-type item and applied in onMapReady; the
     * retained instance keeps it when the view is rebuilt.
     */
    private int lastMapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Null means the next poll creates a fresh marker; it is reset on a vehicle switch and when
     * the view is destroyed.
     */
    private Marker marker = null;
    /**
     * Runs the position-animation frames; onDestroy removes the latest runnable from it.
     */
    private final Handler handler = new Handler();
    /**
     * Guard that lets only one rotation tween start; updateLiveVehicleData also sets it by hand to
     * skip a rotation.
     */
    private boolean isMarkerRotating = false;
    /**
     * Unix timestamp of the data that last started a glide from the last position; 0 means none
     * yet, so the next ignition-on result qualifies.
     */
    private long lastTimestamp=0;
    private double lastHeading = 0;
    private double tmpLastLat=0;
    private double tmpLastLng=0;
    private float cameraZoomLevel = 14;
    private float MIN_HEADING_CHANGE = 45;
    private int MARKER_ROTATION_DURATION_SECONDS = 500;
    String reportType = "todaysOdo";
    CharSequence[] values = {"Stop Vehicle", "Start Vehicle"};
    boolean sendSMS = true;
    private float vehicleSpeed = 0;
    boolean isChangeVehicle = false;
    /**
     * Base icon size; markers are scaled to width + 20 by height + 20, that is 120 by 120 pixels.
     */
    int height = 100;
    int width = 100;
    /**
     * DEFAULT_ZOOM_LEVEL is used when a marker is first placed; MAX_ZOOM_LEVEL caps zoom in
     * onMapReady.
     */
    private static float DEFAULT_ZOOM_LEVEL = 15;
    private static float MAX_ZOOM_LEVEL = 17;
    /**
     * Created in the map-ready callback; it polls on its own background thread and is cancelled in
     * onDestroyView and onDestroy.
     */
    private Timer timer;
    private ProgressBar progressBar;
    private static final String TAG = "LiveTracking";
    String vehicleName;
    String imei;
    private long deviceFeatures;
    TextView tvAddress,tvStatus,tvTimestamp,tvTodaysOdo, tvD1_status;
    long featuresAllowed;

    /**
     * Holds only the most recent position animation, which is the one onDestroy removes from
     * handler.
     */
    private Runnable runnable;
    private static int movingDurationBetweenPoint =20000; //20 sec
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    BottomSheetBehavior sheetBehavior;
    AlertDialog alertDialog;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Live Tracking");
        setHasOptionsMenu(true);
        // The host must be a HomeActivity, or this cast throws ClassCastException.
        mainActivity = (HomeActivity) getActivity();

        updateSubTitle();

        userLocalStore = new UserLocalStore(mainActivity);
        String jsonStringDevices = userLocalStore.getJsonStringDevices();
        Gson gson = new Gson();
        // The TypeToken subclass keeps the List<Device> element type that erasure would drop, so
        // Gson builds Device objects instead of maps.
        mDeviceList = gson.fromJson(jsonStringDevices, new TypeToken<List<Device>>(){}.getType());

        //check bundle argument
        Bundle args = getArguments();
        // A non-empty argument bundle wins over the stored list; missing keys give a null imei or
        // name and 0 features.
        if (args != null && args.size()>0) {
            imei = args.getString("imei", null);
            vehicleName = args.getString("vehicleName", null);
            featuresAllowed = args.getLong("featuresAllowed", 0);
            if (vehicleName != null)
            {
                getActivity().setTitle(vehicleName);
            }
        }
        else // select default device
        {
            // With no arguments the first stored device is the default; if the list is null or
            // empty, imei stays null and polling asks for a null imei.
            if (mDeviceList !=null && mDeviceList.size()>0)
            {
                device = mDeviceList.get(0);
            }

            if (device != null) {
                getActivity().setTitle(device.getVehicleName());
                imei = device.getImei();
                vehicleName = device.getVehicleName();
                featuresAllowed = device.getFeaturesAllowed();
            }
        }

        // The result is not used here; the call only shows a dialog when Play services are
        // missing.
        checkPlayServices();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_live_tracking, container, false);
        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        final View bottomSheet = rootView.findViewById(R.id.bottom_sheet);

        // The cyclic progress bar stays hidden until a poll starts.
        progressBar = (ProgressBar) bottomSheet.findViewById(R.id.progressBar_cyclic);
        progressBar.setVisibility(View.GONE);
        tvAddress=bottomSheet.findViewById(R.id.address);
        tvStatus=bottomSheet.findViewById((R.id.status));
        tvTimestamp=bottomSheet.findViewById(R.id.timestamp);
        tvD1_status=bottomSheet.findViewById(R.id.d1_status);
        // The digital-input line stays hidden until setMarkerDetails finds a configured input.
        tvD1_status.setVisibility(View.GONE);
        tvTodaysOdo=(TextView)bottomSheet.findViewById(R.id.todaysOdo);

        Button btnTraffic=(Button)bottomSheet.findViewById(R.id.trafficBtn);
        // Toggles the traffic layer, which onMapReady turns on at first.
        btnTraffic.setOnClickListener(new  View.OnClickListener() {
            public void onClick(View view){
                // is traffic enabled, then disable it
                if (googleMap.isTrafficEnabled())
                {
                    // Turn off traffic layer
                    googleMap.setTrafficEnabled(false);
                }
                else
                {
                    // Turn on traffic layer
                    googleMap.setTrafficEnabled(true);
                }
            }
        });

        sheetBehavior = BottomSheetBehavior.from(bottomSheet);

        // start collapsed
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // MapView needs onCreate with the saved state before any other call; resuming it here
        // renders tiles without waiting for the fragment's onResume.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume(); // needed to get the map to display immediately

        try {
            // Initializes the Maps SDK so CameraUpdateFactory and BitmapDescriptorFactory can be
            // used; a failure is only printed.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Polling starts only if the network is up when the map becomes ready; if it is offline, a
        // toast is shown and nothing retries later.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                LiveTrackingFragment.this.onMapReady(map);
                if (Utils.isNetworkAvailable(mainActivity))
                {

                    // Delay 0 makes the first poll immediate, and then one poll runs every 30000
                    // ms at a fixed rate on the Timer thread, off the UI thread.
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {

                        @Override
                        public void run() {
                            // Reads the imei field on each tick, so a vehicle picked in search
                            // takes effect on the next tick.
                            updateLiveVehicleData(imei);
                        }

                    }, 0, 30000);

                } else {
                    Toast.makeText(mainActivity, "No internet connection!", Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    /**
     * Requests the latest data for imei and shows the progress bar until the reply arrives. A
     * non-null reply places or animates the marker and then refreshes the bottom sheet.
     */
    private void updateLiveVehicleData(String imei)
    {
        //show progress bar
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        ServerRequests serverRequest = new ServerRequests(mainActivity);
        serverRequest.getVehicleData(imei, new DeviceObjCallBack() {
            public void done(final Device deviceResult) {

                //hide progress bar
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                // A null reply only hides the progress bar; the marker and texts keep their old
                // values.
                if (deviceResult == null) {
                    return;
                }
                else {
                    LatLng currentLatLng = new LatLng(deviceResult.getLat(), deviceResult.getLng());
                    LatLng lastLatLng = new LatLng(deviceResult.getLastLat(), deviceResult.getLastLng());
                    // get custom marker icon
                    Device dev = Utils.getDeviceByimei(userLocalStore, deviceResult.getImei());
                    int resource = Utils.getLiveTrackingIcon(dev.getEquipmentType(), dev.isIgnitionOn(), dev.getStatus_idx());

                    if (currentLatLng != null) {
                        if (marker == null) { // no marker yet for the selected vehicle
                            Bitmap b;
                            // First placement glides only when ignition is on and the data is new.
                            // Example: with lastTimestamp 0 and acc_status 1, the marker appears
                            // at the last position and moves to the current one over 30 s; with
                            // acc_status 0 it appears at the current position.
                            if (deviceResult.getAcc_status() == 1 && (lastTimestamp==0 || deviceResult.getUnix_timestamp() > lastTimestamp )) { // ignition on and newer data: move from the last position to the current one
                                // Recorded so this glide branch runs only for newer data; a
                                // vehicle switch resets it to 0.
                                lastTimestamp = deviceResult.getUnix_timestamp();
                                tmpLastLat=deviceResult.getLat();
                                tmpLastLng=deviceResult.getLng();

                                // The cast assumes the icon resource is a BitmapDrawable; the
                                // bitmap is scaled to 120 by 120 without filtering.
                                b = Bitmap.createScaledBitmap(((BitmapDrawable) mainActivity.getResources()
                                                .getDrawable(resource)).getBitmap(), width + 20,
                                        height + 20, false);

                                // Anchoring at 0.5, 0.5 centres the icon on the position, so
                                // rotation turns it about its middle.
                                MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(b)).position(lastLatLng)
                                        .title(deviceResult.getVehicleName()).anchor(0.5f, 0.5f);

                                marker = googleMap.addMarker(options);

                                // Showing the current location in Google Map
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastLatLng, DEFAULT_ZOOM_LEVEL);
                                // The camera jumps to the starting point at zoom 15 before the
                                // glide begins, so the glide stays in view.
                                googleMap.moveCamera(cameraUpdate);

                                // Besides moving, this starts a rotation toward the bearing from
                                // the last position to the current one.
                                animateMarker(marker, currentLatLng, false);
                            }
                            else { // place the marker at the current position with the reported heading
                                b = Bitmap.createScaledBitmap(((BitmapDrawable) mainActivity.getResources()
                                                .getDrawable(resource)).getBitmap(), width + 20,
                                        height + 20, false);

                                MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(b))
                                        .position(currentLatLng).title(deviceResult.getVehicleName())
                                        .anchor(0.5f, 0.5f);

                                marker = googleMap.addMarker(options);

                                // Showing the current location in Google Map
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLatLng, DEFAULT_ZOOM_LEVEL);
                                googleMap.moveCamera(cameraUpdate);

                                // Setting this before animateMarker makes rotateMarker return at
                                // once, so the bearing animation is skipped and the reported
                                // heading set below stays on the marker. It is cleared after, so
                                // later polls turn the marker again.
                                isMarkerRotating = true;

                                // update marker position
                                animateMarker(marker, currentLatLng, false);
                                marker.setRotation(deviceResult.getHeading());
                                isMarkerRotating = false;
                            }
                        } else {
                            // An existing marker glides from wherever it is now to the new
                            // position, with a fresh rotation toward it.
                            animateMarker(marker, currentLatLng, false);
                        }

                        // update the fields
                        setMarkerDetails(deviceResult);
                    }
                }
            }
        });
    }

    /**
     * Moves the marker in a straight lat/lng line to toPosition over 30000 ms, stepping every 16
     * ms on handler, while rotateMarker turns it toward the target. At the end it shows or hides
     * the marker and, unless a vehicle switch is pending, recentres the camera.
     */
    private void animateMarker(final Marker marker, final LatLng toPosition,
                               final boolean hideMarker) {
        final long start = SystemClock.uptimeMillis();
        Projection proj = googleMap.getProjection();
        // The start position is converted to a screen pixel and back, so the glide starts from the
        // LatLng of that on-screen point.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        PolylineOptions polylineOptions = new PolylineOptions()
                .width(5)
                .color(Color.BLACK)
                .geodesic(true);
        // 30000 ms matches the Timer period, so each glide ends about when the next poll arrives.
        final float duration = 30000;

        final Interpolator interpolator = new LinearInterpolator();

        //set the rotation
        double bearing = bearingBetweenLocations(marker.getPosition(),toPosition);
        rotateMarker(marker, (float)bearing);

        polylineOptions.add(startLatLng);

        runnable = new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // LinearInterpolator passes elapsed / duration through unchanged; for example
                // 15000 ms elapsed gives t 0.5, halfway along.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                // Example: start lng 77.0, target 77.2, t 0.25 gives 0.25 * 77.2 + 0.75 * 77.0 =
                // 77.05.
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;

                marker.setPosition(new LatLng(lat, lng));
                // A flat marker rotates with the map surface, so its rotation reads as a compass
                // heading.
                marker.setFlat(true);

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);

                        // After a search switch, the first finished glide leaves the camera alone
                        // and clears the flag; later glides recentre it.
                        if (!isChangeVehicle) {
                            // Keep centering as marker moves.
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), googleMap.getCameraPosition().zoom);
                            googleMap.moveCamera(cameraUpdate);
                        }
                        else
                        {
                            isChangeVehicle = false;
                        }
                    }
                }
            }
        };
        // The first frame runs as soon as the handler's looper gets to it.
        handler.post(runnable);
    }

    /**
     * Returns the initial great-circle bearing from the first point to the second, in degrees
     * clockwise from north within [0, 360). Example: (0, 0) to (0, 1) gives y = sin(dLon) > 0 and
     * x = 0, so atan2 gives 90, meaning due east.
     */
    private double bearingBetweenLocations(LatLng latLng1,LatLng latLng2) {

        double PI = 3.14159;
        double lat1 = latLng1.latitude * PI / 180;
        double long1 = latLng1.longitude * PI / 180;
        double lat2 = latLng2.latitude * PI / 180;
        double long2 = latLng2.longitude * PI / 180;

        double dLon = (long2 - long1);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        // atan2 gives a value in (-180, 180]; adding 360 and taking the remainder maps, for
        // example, -90 to 270.
        brng = (brng + 360) % 360;

        return brng;
    }


    /**
     * Tweens the marker's rotation from its current value to toRotation over 1000 ms in 16 ms
     * steps. It does nothing while isMarkerRotating is true, and that flag is set in the first
     * frame, not at the call.
     */
    private void rotateMarker(final Marker marker, final float toRotation) {
        if (!isMarkerRotating) {
            // A new Handler binds to the calling thread's Looper, so this method must be called on
            // a thread that has one.
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final float startRotation = marker.getRotation();
            final float duration = 1000;

            final Interpolator interpolator = new LinearInterpolator();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isMarkerRotating = true;

                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    // Blends the rotation linearly; for example, start 0, target 90 and t 0.5 give
                    // 45.
                    float rot = t * toRotation + (1 - t) * startRotation;

                    // Only a rotation below -180 is halved; for example, -200 becomes -100, and
                    // any other value is used as is.
                    float heading = -rot > 180 ? rot / 2 : rot;
                    marker.setRotation(heading);
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        // Clearing the flag at the end lets the next call start a new tween.
                        isMarkerRotating = false;
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView must get the host's resume and pause callbacks to start and stop rendering.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * The timer polls into this view's map, so it stops with the view; the map-ready callback of
     * the next view starts a new one. The marker belongs to the old map and is placed anew.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null) {
            timer.cancel();
        }
        marker = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Timer is cancelled here too; a second cancel on a java.util.Timer has no effect.
        // Rotation tweens use their own local handlers and are not removed.
        mMapView.onDestroy();
        if (timer != null) {
            timer.cancel();
        }

        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map and applies the remembered map type, so a rebuilt view keeps the last
        // choice.
        this.googleMap=googleMap;
        this.googleMap.getUiSettings().setMapToolbarEnabled(true);
        this.googleMap.setMapType(lastMapType);
        this.googleMap.setBuildingsEnabled(true);
        this.googleMap.setIndoorEnabled(true);
        this.googleMap.setTrafficEnabled(true);
        this.googleMap.setBuildingsEnabled(true);
        // The zoom cap of 17 also bounds the zoom that recentring reuses.
        this.googleMap.setMaxZoomPreference(MAX_ZOOM_LEVEL);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflates with the activity's inflater rather than the one passed in.
        MenuInflater menuInflater = mainActivity.getMenuInflater();
        menuInflater.inflate(R.menu.livetracking_menu, menu);

    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item){

        int id = item.getItemId();

        // Each tap moves one step: NORMAL to SATELLITE to TERRAIN, and any other type back to
        // NORMAL; each choice is also saved in the local store. Nothing happens before the map is
        // ready.
        if (id == R.id.action_map_type) {
            if (googleMap!=null) {
                if (lastMapType == GoogleMap.MAP_TYPE_NORMAL) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    lastMapType = GoogleMap.MAP_TYPE_SATELLITE;

                    if (userLocalStore!=null) {
                        userLocalStore.setLastMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }

                } else if (lastMapType == GoogleMap.MAP_TYPE_SATELLITE) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    lastMapType = GoogleMap.MAP_TYPE_TERRAIN;

                    if (userLocalStore!=null) {
                        userLocalStore.setLastMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    }

                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    lastMapType = GoogleMap.MAP_TYPE_NORMAL;

                    if (userLocalStore!=null) {
                        userLocalStore.setLastMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
            }
        }

        // The search dropdown is set up again each time the item is selected, and the event is
        // consumed by returning true.
        if (id == R.id.livetrack_action_search)
        {
            SearchView searchView = (SearchView) item.getActionView();
            final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);

            // set the style
            searchAutoComplete.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            searchAutoComplete.setTextColor(Color.GREEN);
            searchAutoComplete.setDropDownBackgroundResource(android.R.color.white);

            // Names follow mDeviceList order, so the adapter positions match the list until
            // filtering narrows it.
            String[] vehicleNames =  new String[mDeviceList.size()];
            // read device names
            for (int i=0; i<mDeviceList.size(); i++)
            {
                vehicleNames[i] = mDeviceList.get(i).getVehicleName();
            }

            // set adapter to auotcomplete
            ArrayAdapter<String> adapter = new ArrayAdapter<String>
                    (mainActivity, android.R.layout.simple_dropdown_item_1line,vehicleNames);
            searchAutoComplete.setAdapter(adapter);

            searchAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String selection = (String)parent.getItemAtPosition(position);
                    searchAutoComplete.setText(""+selection);

                    // position is within the filtered list, so look the vehicle up by name
                    Device device = mDeviceList.get(position);
                    for (Device candidate : mDeviceList) {
                        if (selection != null && selection.equals(candidate.getVehicleName())) {
                            device = candidate;
                            break;
                        }
                    }

                    imei = device.getImei();
                    vehicleName = device.getVehicleName();
                    featuresAllowed = device.getFeaturesAllowed();

                    // Stops the first finished glide of the new vehicle from recentring the
                    // camera.
                    isChangeVehicle = true;
                    mainActivity.setTitle(vehicleName);
                    item.collapseActionView();
                    // reset the map if new vehicle selected
                    googleMap.clear();
                    marker = null;
                    tmpLastLat=device.getLat();
                    tmpLastLng=device.getLng();
                    lastHeading=device.getHeading();
                    // Resetting to 0 lets the first ignition-on reply for the new vehicle glide in
                    // from its last position.
                    lastTimestamp=0;
                    // Fetches at once instead of waiting up to 30 s for the next timer tick.
                    updateLiveVehicleData(imei);
                }
            });

            searchAutoComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // opens the auto-complete drop down
                    if(mDeviceList.size()>0)
                        searchAutoComplete.showDropDown();
                }
            });

            return true;
        }

        // Items not handled here, including the map-type item, go on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Installs a query listener whose submit returns false, leaving the default handling to the
     * SearchView, and whose text change returns true, consuming it.
     */
    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps its fields across configuration changes; the timer and the
        // marker are made anew with each view.
        setRetainInstance(true);
        // The host's floating action button is hidden while this screen shows; mainActivity is
        // already set because onViewCreated runs before onActivityCreated.
        mainActivity.fab.hide();
    }

    /**
     * Returns false when Play services are missing. A resolvable error shows the Play services
     * dialog; otherwise an alert is shown and the host activity is finished when it is dismissed.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mainActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // The Play services dialog carries request code 9000.
                apiAvailability.getErrorDialog(mainActivity, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);

                alertDialogBuilder.setTitle(getResources().getString(R.string.title_play_service_message));
                // Setting Dialog Message
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setMessage(getResources().getString(R.string.play_service_message));

                // Setting OK Button
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok_button), null);

                // The host activity finishes once the alert is dismissed.
                alertDialogBuilder.setOnDismissListener(dialog -> mainActivity.finish());
                // Showing Alert Message
                alertDialogBuilder.show();
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Every key event is logged, not just the back key.
        Log.i(TAG, "keyCode: " + keyCode);
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            // Only the release of Back is handled; popping with a null name and
            // POP_BACK_STACK_INCLUSIVE removes every back-stack entry.
            if(event.getAction() == KeyEvent.ACTION_UP) {
                Log.i(TAG, "onKey Back in Livetrack!!!");
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the bottom sheet from one reply: timestamp, today's distance, ignition or speed
     * status, and the optional digital-input line. It then shows an SOS dialog if help was
     * requested within the last two minutes.
     */
    public void setMarkerDetails(Device device) {
        tvTimestamp.setText(device.getTimestamp());
        // Example: a getTodaysODO of 12.5 shows "Travelled 12.5 Kms today".
        tvTodaysOdo.setText("Travelled "+device.getTodaysODO()+" Kms today");

        // The status follows ignition, not speed: acc_status 1 shows green "Moving with Speed 0
        // Km/h" even at speed 0, and any other value shows red "Ignition Off".
        if (device.getAcc_status()==1)  {
            String speed_kph = device.getSpeed()+" Km/h";
            tvStatus.setText("Moving with Speed "+speed_kph);
            if (mainActivity!=null)
                tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.green));
        }
        else {
            tvStatus.setText("Ignition Off");

            if (mainActivity!=null)
                tvStatus.setTextColor(mainActivity.getResources().getColor(R.color.red));

        }
        // show digital_io_1 status
        if (device.getD1_name()!=null && !device.getD1_name().isEmpty() && !device.getD1_0_on_or_off().isEmpty() && !device.getD1_1_on_or_off().isEmpty()) {
            tvD1_status.setVisibility(View.VISIBLE);
            // Labels compare case-insensitively with "of" and "on", and the status picks which
            // description to use. Example: status 1 with label "ON" shows the d1_1 description; a
            // label that matches neither leaves the previous text.
            if (device.getD1_status() == 0 && device.getD1_0_on_or_off().equalsIgnoreCase("of")) {
                tvD1_status.setText(device.getD1_0_description());
            } else if (device.getD1_status() == 1 && device.getD1_1_on_or_off().equalsIgnoreCase("of")) {
                tvD1_status.setText(device.getD1_1_description());
            }
            if (device.getD1_status()==1 && device.getD1_1_on_or_off().equalsIgnoreCase("on"))
            {
                tvD1_status.setText(device.getD1_1_description());
            }
            else if (device.getD1_status()==0 && device.getD1_0_on_or_off().equalsIgnoreCase("on"))
            {
                tvD1_status.setText(device.getD1_0_description());
            }
        }

        // Both times are compared in seconds.
        long systemUnixTime = System.currentTimeMillis() / 1000L;
        // show alert for 2 mins only via Help Me button
        long timeDiff = systemUnixTime - device.getLastHelpMeTime();
        // Example: a press 90 s ago gives 90 < 120, so the dialog shows; at 150 s it does not.
        // Each poll inside the window opens another dialog, so one press can show several.
        if (device.getLastHelpMeTime() > 0 && timeDiff < 2*60) {
            String date = Utils.getDateTime(device.getLastHelpMeTime());
            String msg = "Vehicle " + device.getVehicleName() + " SOS Pressed." +
                    " Date: " + date + " at " + device.getAddress();
            showMessage("SOS Pressed", msg, device);
        }
    }

    public void updateSubTitle() {
        // Empties the action bar subtitle; nothing happens if the activity has no action bar.
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar !=null) {
            actionBar.setSubtitle("");
        }
    }

    /**
     * Uses the framework AlertDialog. SHARE builds a plain-text SOS message with a map link and
     * opens a chooser for ACTION_SEND.
     */
    private void showMessage(String title,String message, final Device device) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setTitle(title);

        builder.setPositiveButton("SHARE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String google_map_url = getResources().getString(R.string.google_map_url);
                String brand_website =  userLocalStore.getLoggedInUser().getBrandWebsite();
                String brandName = userLocalStore.getLoggedInUser().getBrandName();

                // create share location strings
                String locMsgPrefix = "Welcome to "+brandName+"\nSOS Vehicle Location ";
                // create share url
                String locUrl = locMsgPrefix + " ("+device.getVehicleName()+")";
                // The map link is the google_map_url string followed by "lat,lng"; for example,
                // lat 12.9 and lng 77.6 append "12.9,77.6".
                locUrl = locUrl + " " + google_map_url + device.getLat()+","+device.getLng();

                // The driver line is added only when a driver mobile is present and non-empty.
                if (device.getDriverMobile()!=null && !device.getDriverMobile().isEmpty()) {
                    locUrl = locUrl + "\n Driver: " + device.getDriverName()+", mobile: "+device.getDriverMobile();
                }
                locUrl+="\n From: ";
                locUrl += "\n " +brandName+"\n"+brand_website;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,"SOS Vehicle Location ");
                sendIntent.putExtra(Intent.EXTRA_TEXT, locUrl);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_location_title)));
            }
        });

        // CANCEL only closes the dialog.
        builder.setNegativeButton("CANCEL", null);

        builder.show();
    }
}
