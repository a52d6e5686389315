/*
 * Loads a vehicle's recorded positions for a time range, draws them as markers and a route on a
 * Google map, and can replay the trip with a moving vehicle marker. A fetch starts either from the
 * report button, which turns the spinner choice into an hours-back range, or from a chain of start
 * date, start time, end date and end time dialogs. Either way ServerRequests gets imei and two
 * "yyyy-MM-dd HH:mm" strings, and the callback reads the events back as JSON from UserLocalStore
 * into mEventHistoryList. drawEventsOnMap turns that list into markerArrayList, parkingArrayList,
 * points and the route polyline, and the inner Animator then walks markerArrayList segment by
 * segment on mHandler, moving trackingMarker, growing replayLine and filling the bottom sheet. The
 * play, stop and speed controls share state through isReplayOn, replaySpeed and rectOptions, and
 * picking a vehicle in the search box clears the map and shows that vehicle's live position
 * instead.
 */
package com.brisalio.live.vehicletrack;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brisalio.live.vehicletrack.models.Device;
import com.brisalio.live.vehicletrack.models.EventHistory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// ====================================================================================================================
// Fragment HistoryTrackingFragment
//
// Shows History tracking for selected vehicle
//
// ====================================================================================================================

public class HistoryTrackingFragment extends Fragment implements OnMapReadyCallback, View.OnKeyListener {

    // ------------------------------------------------------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------------------------------------------------------
    private static final String TAG = "MapHist";
    /**
     * Request code handed to GoogleApiAvailability.getErrorDialog when Play services reports a
     * user-resolvable error.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Zoom used by updateLiveVehicleData when it centres the camera on a single live position.
     */
    private static float DEFAULT_ZOOM_LEVEL = 15;
    /**
     * Upper zoom bound applied through setMaxZoomPreference by this class's onMapReady.
     */
    private static float MAX_ZOOM_LEVEL = 17;
    /**
     * Minimum gap between consecutive event timestamps before drawEventsOnMap adds a park marker.
     * The gap is split into hours and minutes as if it were seconds, so a gap of 1000 counts as a
     * stop and a gap of exactly 900 does not.
     */
    private final int MIN_SEC = 15 * 60;
    /**
     * Runs BounceAnimation frames; the Animator removes bounceRunnable from it before posting a
     * new bounce, so two bounces do not overlap on this handler.
     */
    private Handler bounceHandler = new Handler();

    // ------------------------------------------------------------------------------------------------------------------------
    // Global Variables
    // ------------------------------------------------------------------------------------------------------------------------
    ImageButton generateReportButton;
    /**
     * Its selected item id is used directly as an index into eventReportDaysArray, so the
     * spinner's choices must follow that array's order and number at most twelve.
     */
    Spinner eventReportDays;
    Button replayStartBtn, replayStopBtn;
    Button routeMapBtn;

    /**
     * Name shown in the title and in both panels; set from the arguments, from the first stored
     * device or from a search pick.
     */
    String vehicleName = "";
    String imei;
    /**
     * Copied alongside imei from the arguments, the default device or a search pick.
     */
    long featuresAllowed;
    TextView tvAddress, tvStatus, tvTimestamp, tvTodaysOdo, tvVehicleName, tvD1_status;
    TextView tvTripDistance, tvOdometerDistance;
    LinearLayout ll_distance, ll_fab_play, ll_fab_forward, ll_fab_markers;

    /**
     * history_ll1 is the live-position panel and history_ll2 the history panel; each history fetch
     * shows history_ll2 and ll_distance and hides history_ll1, while updateLiveVehicleData does
     * the opposite.
     */
    LinearLayout history_ll1, history_ll2;
    /**
     * Fields of the history panel, filled step by step by showMarkerDetails during a replay and
     * blanked by clearHistoryDisplay.
     */
    TextView histVehicleName, histDateTime, histIgnition, histOdometer, histD1_Status;

    /**
     * The map view bound to the layout; its lifecycle calls are forwarded from onCreateView,
     * onResume, onPause, onDestroy and onLowMemory.
     */
    MapView mMapView;
    /**
     * Null until the getMapAsync callback in onCreateView runs; the play and start buttons return
     * early while it is null.
     */
    private GoogleMap mMap;
    private MapView mapView;
    /**
     * The moving vehicle icon of a replay, created by Animator.setupCameraPositionForMovement and
     * removed by Animator.stop.
     */
    private Marker trackingMarker;
    private String markerId;

    BottomSheetBehavior sheetBehavior;
    private ProgressBar progressBar;

    // FAB variables
    FloatingActionButton fab_main, fab_play, fab_forward, fab_markers;
    /**
     * These flags are static: shared by every instance of this fragment and kept across
     * recreation. closeFabMenu in onCreateView resets isFabOpen each time the view is built.
     */
    private static boolean isFabOpen = false;
    /**
     * Toggled by fab_markers to show or hide the per-event route markers; being static, its value
     * carries over into a new instance.
     */
    private static boolean isShowMarkers = false;
    private static int parkCount = 0;

    Device device = null;
    UserLocalStore userLocalStore = null;

    /**
     * Vehicles parsed from the JSON in UserLocalStore; they give the default vehicle when no
     * arguments arrive and the names offered by the search box.
     */
    private ArrayList<Device> mDeviceList = null;

    /**
     * The host activity, cast in onViewCreated; dialogs, toasts and resources go through it, so
     * code that runs before onViewCreated cannot rely on it.
     */
    private HomeActivity mainActivity;

    /**
     * The full red route added by drawEventsOnMap; together with a non-null points list it is the
     * play handlers' sign that a history has been drawn.
     */
    private Polyline polyline;
    /**
     * Points last read from replayLine in updatePolyLine; clearMap and stopAnimation empty the
     * list.
     */
    private List<LatLng> replayLinePoints;

    /**
     * The line that grows behind trackingMarker during a replay, created in Animator.initialize
     * and removed when the replay stops.
     */
    private Polyline replayLine;

    /**
     * Current map type, stepped normal to satellite to terrain and back to normal by the map type
     * menu item.
     */
    private int lastMapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Events of the last fetch in server order; the tag of each "dir" marker is an index into this
     * list for the info window's address lookup.
     */
    private ArrayList<EventHistory> mEventHistoryList;
    private boolean isMarkerRotating = false;
    /**
     * markerArrayList holds the route markers in drawing order and is also the path the Animator
     * follows; parkingArrayList holds the hidden park markers; parkList is read by showParking,
     * which removes its markers.
     */
    private ArrayList<Marker> markerArrayList, parkingArrayList, parkList;
    /**
     * Last marker placed by the live view or the replay; set to null before each fetch and each
     * vehicle switch.
     */
    private Marker marker = null;
    /**
     * Set by highLightMarker and consumed by removeSelectedMarker.
     */
    private Marker selectedMarker;

    String reportType = "todaysOdo";

    /**
     * Set when a vehicle is chosen in the search box.
     */
    boolean isChangeVehicle = false;
    /**
     * Strings built by the date and time dialogs: dateStr holds the last picked date, timeStr the
     * last picked time, and start_date_time and end_date_time form the range sent to the server.
     */
    String timeStr = "", start_date_time = "", end_date_time = "", dateStr = "";
    /**
     * Options the replay line is built from; each start of a replay makes a new one, since
     * clearMap sets it to null and initializePolyLine adds the first point to it.
     */
    private PolylineOptions rectOptions;
    /**
     * Running distance shown during a replay; only positive event distances are added, it is
     * displayed divided by 1000, and it returns to 0 when a replay reaches the end.
     */
    double tripRunningDist = 0;
    /**
     * isReplayOn blocks new fetches and decides whether fab_play starts or stops a replay;
     * Animator.stop and stopAnimation clear it.
     */
    private boolean isReplayOn = false, isPaused = false;
    private int idx = 0;

    EventHistory currEvent = null;
    EventHistory lastEvent = null;

    /**
     * The LatLng of every event from the last draw, in order; clearMap and stopAnimation empty it
     * but keep the list object.
     */
    private ArrayList<LatLng> points = null;
    /**
     * Hours of history for each spinner position; position 4, for example, selects 8 hours, and
     * getStartDateTime treats 24 and 48 as calendar days.
     */
    int[] eventReportDaysArray = new int[]{1, 2, 3, 4, 8, 24, 48, 72, 96, 120, 144, 168};
    /**
     * Base icon size in pixels; vehicle icons are scaled to width + 20 by height + 20, that is 120
     * by 120.
     */
    int height = 100, width = 100;
    // park time
    private long previousEventTime = 0;
    /**
     * Divisor for replay durations: 1, 2, 4 or 8. A 100 m segment takes 2800 ms at 1X and 350 ms
     * at 8X.
     */
    private int replaySpeed = 1;
    /**
     * Position in the fab_forward cycle; it starts at 1 and is set back to 0 after 8X so that the
     * next click lands on 1X.
     */
    private int speedCounter = 1;
    /**
     * Set by drawEventsOnMap: lastOdometer from the final event, and firstOdometer overwritten for
     * each event, so it also ends with the final event's reading.
     */
    private double firstOdometer = 0, lastOdometer = 0;

    // handler for animating marker on
    private final Handler mHandler = new Handler();

    // replay animator
    private final Animator animator = new Animator();
    /**
     * The most recent bounce, kept so the next overspeed segment can cancel it.
     */
    private Runnable bounceRunnable;
    private boolean hideStatus = false;
    /**
     * Addresses for park markers, read by the info window with the marker's tag text as the key; a
     * missing key gives an address line shown grey and empty.
     */
    private HashMap<String, String> parkAddress = new HashMap<>();

    // chains camera animations through the marker points, one after another
    private int currentPt;
    /**
     * Each time a camera animation finishes, onFinish moves currentPt forward and, while markers
     * remain, animates for 3000 ms to the next marker. The bearing is taken from the current
     * camera target, the tilt is 90 except on the last marker, and that marker's info window
     * opens. Because currentPt is incremented before the test, a chain must start with currentPt
     * one below its first target; a cancelled animation calls only onCancel, which ends the chain.
     */
    private final GoogleMap.CancelableCallback cameraChainCallback =
            new GoogleMap.CancelableCallback() {

                @Override
                public void onCancel() {
                    System.out.println("onCancelled called");
                }

                @Override
                public void onFinish() {
                    if (++currentPt < markerArrayList.size()) {
                        float bearing = bearingBetweenLatLngs(mMap.getCameraPosition().target, (markerArrayList.get(currentPt).getPosition()));
                        LatLng newPos = markerArrayList.get(currentPt).getPosition();
                        CameraPosition cameraPosition =
                                new CameraPosition.Builder().target(newPos)
                                        .tilt(currentPt < markerArrayList.size() - 1 ? 90.f : 0)
                                        .bearing(bearing)
                                        .zoom(mMap.getCameraPosition().zoom)
                                        .build();

                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 3000, cameraChainCallback);

                        System.out.println("Animate to: " + markerArrayList.get(currentPt).getPosition() + "\nBearing: " + bearing);
                        markerArrayList.get(currentPt).showInfoWindow();
                    }
                }
            };


    /**
     * Fragments are recreated by the framework through this no-argument constructor, so
     * per-vehicle settings arrive through the arguments bundle instead.
     */
    public HistoryTrackingFragment() {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // Fails with a ClassCastException if the fragment is hosted by any other activity.
        mainActivity = (HomeActivity) getActivity();
        updateSubTitle();

        userLocalStore = new UserLocalStore(mainActivity);

        String jsonStringDevices = userLocalStore.getJsonStringDevices();
        // Gson yields null when nothing is stored, so mDeviceList may be null; the fallback branch
        // below checks for that.
        mDeviceList = new Gson().fromJson(jsonStringDevices,
                new TypeToken<List<Device>>() {
                }.getType());

        // get arguments device data passed into this fragment
        Bundle bundle = this.getArguments();
        // Arguments take priority over the stored list: the keys are "imei", "vehicleName" and
        // "featuresAllowed", and featuresAllowed is 0 when its key is missing.
        if (bundle != null && bundle.size() > 0) {
            this.imei = bundle.getString("imei", null);
            this.vehicleName = bundle.getString("vehicleName", null);
            this.featuresAllowed = bundle.getLong("featuresAllowed", 0);

            if (vehicleName != null) {
                getActivity().setTitle(vehicleName);
            }
        } else {
            // select 1st device from mDeviceList as device
            if (mDeviceList != null && mDeviceList.size() > 0) {
                // With no arguments the first stored vehicle is shown; with an empty or missing
                // list, imei stays null.
                device = mDeviceList.get(0);
            }

            if (device != null) {
                getActivity().setTitle(device.getVehicleName());
                this.imei = device.getImei();
                this.vehicleName = device.getVehicleName();
                this.featuresAllowed = device.getFeaturesAllowed();
            }
        }

        // The result is not used. On an unresolvable error the activity finishes once the alert is
        // dismissed.
        checkPlayServices();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_history_tracking, container, false);
        setHasOptionsMenu(true);

        mMapView = (MapView) view.findViewById(R.id.mapView);

        // FAB
        fab_main = (FloatingActionButton) view.findViewById(R.id.fab_main);
        fab_play = (FloatingActionButton) view.findViewById(R.id.fab_play);
        fab_forward = (FloatingActionButton) view.findViewById(R.id.fab_forward);
        fab_markers = (FloatingActionButton) view.findViewById(R.id.fab_markers);

        ll_fab_play = (LinearLayout) view.findViewById(R.id.ll_fab_play);
        ll_fab_forward = (LinearLayout) view.findViewById(R.id.ll_fab_forward);
        ll_fab_markers = (LinearLayout) view.findViewById(R.id.ll_fab_add_markers);

        // Starts the menu closed and puts the static isFabOpen back to false, since a previous
        // view may have left it open.
        closeFabMenu();

        fab_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFabOpen) {
                    showFabMenu();
                } else {
                    closeFabMenu();
                }
            }
        });

        // Toggles the replay: it starts one when none runs and stops the running one otherwise.
        fab_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs at least two events; Animator.startAnimation itself also requires more
                // than two route markers.
                if (mEventHistoryList == null || mEventHistoryList.size() <= 1) {
                    Toast.makeText(mainActivity, "No locations found for relay!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mMap == null) {
                    return;
                }

                // points and polyline are only set by drawEventsOnMap, so this passes only after a
                // history has been drawn.
                if (points != null && (polyline != null)) {
                    if (!isReplayOn) {
                        replayStopBtn.setVisibility(View.VISIBLE);
                        replayStartBtn.setVisibility(View.GONE);

                        // keep screen on
                        HistoryTrackingFragment.this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // startAnimation reads rectOptions through initializePolyLine, so the
                        // options are recreated here before the call.
                        rectOptions = new PolylineOptions();
                        animator.startAnimation(true);
                        // Set after startAnimation returns; the first moving frame is posted
                        // later, when the opening camera animation finishes.
                        isReplayOn = true;
                    } else if (isReplayOn) {
                        if (replayLine != null) {
                            replayLine.remove();
                        }
                        replayStartBtn.setVisibility(View.VISIBLE);
                        replayStopBtn.setVisibility(View.GONE);
                        Toast.makeText(HistoryTrackingFragment.this.getActivity(), "Stopping replay!", Toast.LENGTH_SHORT).show();
                        // stopAnimation also clears isReplayOn and removes trackingMarker.
                        animator.stopAnimation();
                    }
                } else {
                    Toast.makeText(HistoryTrackingFragment.this.getActivity(), "Select vehicle and date.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        fab_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycle on each click: counter 2 gives 2X, 3 gives 4X, 4 gives 8X and resets the
                // counter to 0, and the next click makes it 1, which falls to the else branch and
                // 1X. The new speed shortens the current segment's duration from the next frame
                // on.
                speedCounter++;
                if (speedCounter == 2) {
                    Toast.makeText(mainActivity, "Replay 2X", Toast.LENGTH_SHORT).show();
                    replaySpeed = 2;
                } else if (speedCounter == 3) {
                    Toast.makeText(mainActivity, "Replay 4X", Toast.LENGTH_SHORT).show();
                    replaySpeed = 4;
                } else if (speedCounter == 4) {
                    Toast.makeText(mainActivity, "Replay 8X", Toast.LENGTH_SHORT).show();
                    replaySpeed = 8;
                    speedCounter = 0;
                } else {
                    replaySpeed = 1;
                    Toast.makeText(mainActivity, "Replay 1X", Toast.LENGTH_SHORT).show();
                }
            }
        });

        fab_markers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing sets indices 1 to size - 2 visible through both showMarkers and
                // hideMarkers(false); hiding reverses the same range.
                if (!isShowMarkers) {
                    isShowMarkers = true;
                    showMarkers();
                    hideMarkers(false);
                } else {
                    isShowMarkers = false;
                    hideMarkers(true);
                }
            }
        });

        // get the bottom sheet view
        View llBottomSheet = (View) view.findViewById(R.id.history_bottom_sheet);

        progressBar = (ProgressBar) llBottomSheet.findViewById(R.id.progressBar_cyclic);
        // Shown only while a fetch is in progress; each fetch callback hides it first.
        progressBar.setVisibility(View.GONE);

        tvAddress = (TextView) llBottomSheet.findViewById(R.id.address);
        tvStatus = (TextView) llBottomSheet.findViewById(R.id.status);
        tvTimestamp = (TextView) llBottomSheet.findViewById(R.id.timestamp);

        tvD1_status = (TextView) llBottomSheet.findViewById(R.id.d1_status);
        tvVehicleName = (TextView) llBottomSheet.findViewById(R.id.vehicleName);
        // Stays hidden until setMarkerDetails finds a digital input on the live vehicle.
        tvD1_status.setVisibility(View.GONE);

        tvTodaysOdo = (TextView) llBottomSheet.findViewById(R.id.todaysOdo);
        history_ll1 = (LinearLayout) llBottomSheet.findViewById(R.id.history_ll1);
        history_ll2 = (LinearLayout) llBottomSheet.findViewById(R.id.history_ll2);
        ll_distance = (LinearLayout) llBottomSheet.findViewById(R.id.ll_distance);

        tvTripDistance = (TextView) llBottomSheet.findViewById(R.id.tripDistance);
        tvOdometerDistance = (TextView) llBottomSheet.findViewById(R.id.odometerDistance);

        histVehicleName = (TextView) llBottomSheet.findViewById(R.id.histVehicleName);
        histDateTime = (TextView) llBottomSheet.findViewById(R.id.histDateTime);
        histIgnition = (TextView) llBottomSheet.findViewById(R.id.histIgnition);
        histOdometer = (TextView) llBottomSheet.findViewById(R.id.histOdometer);
        histD1_Status = (TextView) llBottomSheet.findViewById(R.id.histD1_Status);

        routeMapBtn = (Button) llBottomSheet.findViewById(R.id.routeMapBtn);

        routeMapBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the dialog chain start date, start time, end date, end time; the fetch
                // happens in the end time callback.
                showStartDatePicker();
                fab_main.setVisibility(View.VISIBLE);
            }
        });

        replayStartBtn = (Button) llBottomSheet.findViewById(R.id.replayStartBtn);
        replayStopBtn = (Button) llBottomSheet.findViewById(R.id.replayStopBtn);
        // Like fab_play, but it only starts; with a replay running it just reports that, and it
        // does not check the event count.
        replayStartBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mMap == null) {
                    return;
                }

                if (points != null && (polyline != null)) {
                    if (!isReplayOn) {
                        replayStopBtn.setVisibility(View.VISIBLE);
                        replayStartBtn.setVisibility(View.GONE);

                        // keep screen on
                        HistoryTrackingFragment.this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        rectOptions = new PolylineOptions();
                        animator.startAnimation(true);
                        isReplayOn = true;
                    } else if (isReplayOn) {
                        Toast.makeText(HistoryTrackingFragment.this.getActivity(), "Replay is running!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(HistoryTrackingFragment.this.getActivity(), "Select vehicle and date.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        replayStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the replay line at once; stopAnimation then also removes the tracking
                // marker and rewinds the segment index.
                if (replayLine != null) {
                    replayLine.remove();
                }
                replayStartBtn.setVisibility(View.VISIBLE);
                replayStopBtn.setVisibility(View.GONE);

                // animation stop
                animator.stopAnimation();
                Toast.makeText(mainActivity, "Replay Stopped", Toast.LENGTH_SHORT).show();
            }
        });

        sheetBehavior = BottomSheetBehavior.from(llBottomSheet);
        // show or hide the bottom sheet by calling setState
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // set callback for changes; a hidden sheet is collapsed instead
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        // Collapsing on hide keeps the sheet on screen, so it cannot be dismissed
                        // completely.
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // MapView needs the host's lifecycle calls, starting with onCreate, before getMapAsync.
        mMapView.onCreate(savedInstanceState);

        // Gets to GoogleMap from the MapView and does initialization stuff
        try {
            // Exceptions from initialisation are only printed; the map is still requested below.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The map used by all drawing in this fragment; until here mMap is null.
                mMap = googleMap;
                mMap.getUiSettings().setZoomControlsEnabled(true);

                mMap.setBuildingsEnabled(false);
                // Every info window goes through CustomInfoWindowAdapter, which adds the event
                // address below the title.
                mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
                Log.d(TAG, "OnMapReadyCallback - getMapAsync");

                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker clickedMarker) {
                        Log.d(TAG, "On click marker icon: " + clickedMarker.getSnippet());
                        // Returning false keeps the default click behaviour, so the map centres on
                        // the marker and opens its info window.
                        return false;
                    }
                });

                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Log.d(TAG, "On click onInfoWindowClick info window : " + marker.getSnippet());
                    }
                });
            }
        });
        generateReportButton = (ImageButton) view.findViewById(R.id.generateReportButton);
        eventReportDays = (Spinner) view.findViewById(R.id.eventReportDays);

        generateReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner position picks the hours, e.g. position 0 gives 1 hour.
                long daysSelected = eventReportDays.getSelectedItemId();
                int hoursToShow = eventReportDaysArray[(int) daysSelected];

                history_ll2.setVisibility(View.VISIBLE);
                ll_distance.setVisibility(View.VISIBLE);
                history_ll1.setVisibility(View.GONE);
                fab_main.setVisibility(View.VISIBLE);

                // Empties the stored history so an old result cannot be read back if the next
                // fetch stores nothing; this happens even when the replay check below returns.
                userLocalStore.saveJsonStringEventHistory("");

                // A running replay blocks a new fetch and leaves the drawn route and animation as
                // they are.
                if (isReplayOn) {
                    Toast.makeText(mainActivity, "Replay is running!", Toast.LENGTH_SHORT).show();
                    return;
                }
                marker = null;
                progressBar.setVisibility(View.VISIBLE);
                clearHistoryDisplay();
                // These two values are computed again inside getMapHistory from the same spinner
                // choice before the request is sent.
                end_date_time = getCurrentDateTime();
                start_date_time = getStartDateTime(hoursToShow);

                Log.d(TAG, "generateReportButton() imei=" + imei + ", start=" + start_date_time + ", end=" + end_date_time);
                getMapHistory();
            }
        });

        return view;
    }

    /**
     * Shows the live position of imei_selected instead of history. It switches the bottom sheet to
     * the live panel and adds one centred marker at DEFAULT_ZOOM_LEVEL.
     */
    private void updateLiveVehicleData(String imei_selected) {

        history_ll1.setVisibility(View.VISIBLE);
        history_ll2.setVisibility(View.GONE);
        ll_distance.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);

        ServerRequests serverRequests = new ServerRequests(mainActivity);
        serverRequests.getVehicleData(imei_selected, new DeviceObjCallBack() {
            @Override
            public void done(Device device) {
                Bitmap bm = null;
                int iconRes;
                CameraUpdate center = null;
                progressBar.setVisibility(View.GONE);
                // A refused or failed fetch gives null, and nothing is shown.
                if (device == null) {
                    return;
                }
                LatLng point = new LatLng(device.getLat(), device.getLng());
                boolean isRunning = device.isIgnitionOn();
                BitmapDrawable bitmapDrawable;
                MarkerOptions markerOptions;


                // Both branches build the same marker: the icon from Utils.getLiveTrackingIcon for
                // equipment type, ignition and status index, scaled to 120 by 120 and centred on
                // the point with anchor 0.5, 0.5.
                if (device.getAcc_status() == 1) {
                    iconRes = Utils.getLiveTrackingIcon(device.getEquipmentType(), isRunning, device.getStatus_idx());

                    bitmapDrawable = ((BitmapDrawable) mainActivity.getResources().getDrawable(iconRes));
                    bm = bitmapDrawable.getBitmap();
                    bm = Bitmap.createScaledBitmap(bm, width + 20, height + 20, false);

                    markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bm)).position(point).title(device.getVehicleName()).anchor(0.5f, 0.5f);
                    marker = mMap.addMarker(markerOptions);
                } else {
                    iconRes = Utils.getLiveTrackingIcon(device.getEquipmentType(), isRunning, device.getStatus_idx());
                    bitmapDrawable = ((BitmapDrawable) mainActivity.getResources().getDrawable(iconRes));
                    bm = bitmapDrawable.getBitmap();

                    bm = Bitmap.createScaledBitmap(bm, width + 20, height + 20, false);
                    markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bm)).position(point).title(device.getVehicleName()).anchor(0.5f, 0.5f);
                    marker = mMap.addMarker(markerOptions);
                }
                // Moves without animation to the live point at zoom 15.
                center = CameraUpdateFactory.newLatLngZoom(point, DEFAULT_ZOOM_LEVEL);
                mMap.moveCamera(center);

                // set marker details
                setMarkerDetails(device);
            }
        });
    }

    /**
     * Finds a drawable by name in this app's package and scales it to width by height without
     * filtering.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", mainActivity.getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    private void showMarkers() {
        // Only indices 1 to size - 2 are touched, so with two or fewer markers nothing changes.
        if (markerArrayList != null && markerArrayList.size() > 2) {
            for (int i = 1; i < markerArrayList.size() - 1; i++) {
                markerArrayList.get(i).setVisible(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so that the MapView resumes together with the fragment.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the map view is destroyed, animator.stop removes the replay objects, cancels
        // pending frames on mHandler and clears the keep-screen-on flag.
        mMapView.onDestroy();

        if (animator != null) {
            animator.stop();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Fetches the history for the spinner's hours ending now and draws it. It switches the sheet
     * to the history panel, refuses while a replay runs, clears the map and lists, computes the
     * range and sends the request; the callback reads the stored JSON into mEventHistoryList and
     * draws it.
     */
    private void getMapHistory() {
        Log.d(TAG, "getMapHistory() - In Map History");

        long daysSelected = eventReportDays.getSelectedItemId();
        int hoursToShow = eventReportDaysArray[(int) daysSelected];

        history_ll2.setVisibility(View.VISIBLE);
        ll_distance.setVisibility(View.VISIBLE);
        history_ll1.setVisibility(View.GONE);
        fab_main.setVisibility(View.VISIBLE);

        userLocalStore.saveJsonStringEventHistory("");

        if (isReplayOn) {
            Toast.makeText(mainActivity, "Replay is running!", Toast.LENGTH_SHORT).show();
            return;
        }
        marker = null;
        progressBar.setVisibility(View.VISIBLE);
        // Clears the history panel before clearMap removes every marker, line and list entry of
        // the previous draw.
        clearHistoryDisplay();

        clearMap();
        end_date_time = getCurrentDateTime();
        start_date_time = getStartDateTime(hoursToShow);

        ServerRequests serverRequests = new ServerRequests(mainActivity);
        // The fourth argument "0" is the same in both fetches of this class; the callback ignores
        // returnCode and relies on the JSON the request stored in UserLocalStore.
        serverRequests.fetchEventsInBackground(imei, start_date_time, end_date_time, "0", new ApiCallBack() {
            @Override
            public void done(int returnCode) {
                progressBar.setVisibility(View.GONE);
                if (mEventHistoryList != null) {
                    mEventHistoryList.clear();
                }

                String jsonStringEventHistory = userLocalStore.getJsonStringEventHistory();
                mEventHistoryList = new Gson().fromJson(jsonStringEventHistory,
                        new TypeToken<List<EventHistory>>() {
                        }.getType());

                // An empty result leaves the map cleared and shows a toast naming the vehicle.
                if (mEventHistoryList == null || mEventHistoryList.size() == 0) {
                    Toast.makeText(mainActivity, "No events found for " + vehicleName, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    drawEventsOnMap(mEventHistoryList);
                    // After a draw only the first and last entries of markerArrayList stay
                    // visible; fab_markers shows the rest.
                    hideMarkers(true);
                    replayStartBtn.setVisibility(View.VISIBLE);
                } catch (ParseException e) {
                    Log.d("2. History parse error", e.toString());
                    e.printStackTrace();
                    Toast.makeText(mainActivity, "Error in showing locations", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The getMapAsync call in onCreateView passes its own anonymous callback, not this fragment;
     * when this method is called, it applies the saved map type and MAX_ZOOM_LEVEL.
     */
    @Override
    public void onMapReady(GoogleMap gMap) {
        mMap = gMap;
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.setMapType(lastMapType);
        mMap.setBuildingsEnabled(true);
        mMap.setIndoorEnabled(true);
        mMap.setBuildingsEnabled(true);
        mMap.setMaxZoomPreference(MAX_ZOOM_LEVEL);

        Log.d(TAG, "In onMapReady()");
    }

    // Menu icons are inflated just as they were with actionbar
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        MenuInflater menuInflater = mainActivity.getMenuInflater();
        menuInflater.inflate(R.menu.history_tracking_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // get item selected and do something
        int id = item.getItemId();

        // Each click steps the type: normal to satellite, satellite to terrain, anything else back
        // to normal, and stores the new type through setLastMapType.
        if (id == R.id.action_map_type) {

            if (mMap != null) {
                if (lastMapType == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    lastMapType = GoogleMap.MAP_TYPE_SATELLITE;
                    if (userLocalStore != null) {
                        userLocalStore.setLastMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                } else if (lastMapType == GoogleMap.MAP_TYPE_SATELLITE) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    lastMapType = GoogleMap.MAP_TYPE_TERRAIN;
                    if (userLocalStore != null) {
                        userLocalStore.setLastMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    }
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    lastMapType = GoogleMap.MAP_TYPE_NORMAL;
                    if (userLocalStore != null) {
                        userLocalStore.setLastMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
            }
        }

        // to show search vehicle dropdown
        if (id == R.id.livetrack_action_search) {

            // The search box is set up each time this item is selected: colours, an adapter of all
            // vehicle names and two listeners.
            final SearchView searchView = (SearchView) item.getActionView();
            final SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
            searchAutoComplete.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            searchAutoComplete.setTextColor(Color.GREEN);
            searchAutoComplete.setDropDownBackgroundResource(android.R.color.white);

            // define a string array for auto complete adapter to render list of vehicles dropdown on user search event
            String[] vehicleNames = new String[mDeviceList.size()];
            // vehicleNames follows mDeviceList order; the item click below looks the device up by name.
            for (int i = 0; i < mDeviceList.size(); i++) {
                vehicleNames[i] = mDeviceList.get(i).getVehicleName();
            }

            //Set Adapter for Auto Complete
            searchAutoComplete.setAdapter(new ArrayAdapter<String>(mainActivity, android.R.layout.simple_dropdown_item_1line, vehicleNames));
            searchAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String vehicleNameSelected = (String) parent.getItemAtPosition(position);
                    searchAutoComplete.setText("" + vehicleNameSelected);
                    // position is within the filtered list, so look the vehicle up by name
                    Device device = mDeviceList.get(position);
                    // If no device matches the clicked name, the device at the filtered position
                    // is kept.
                    for (Device candidate : mDeviceList) {
                        if (vehicleNameSelected != null && vehicleNameSelected.equals(candidate.getVehicleName())) {
                            device = candidate;
                            break;
                        }
                    }

                    // The chosen vehicle becomes the current one for later history fetches as well
                    // as for the live view below.
                    imei = device.getImei();
                    vehicleName = device.getVehicleName();
                    featuresAllowed = device.getFeaturesAllowed();
                    isChangeVehicle = true;
                    mainActivity.setTitle(vehicleName);

                    item.collapseActionView();

                    // clear the live tracking map
                    mMap.clear();
                    // mMap.clear removes every marker and line from the map, so the reference to
                    // the last marker is dropped too.
                    marker = null;
                    // show live tracking data of selected vehicle
                    updateLiveVehicleData(imei);
                }
            });
            searchAutoComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the full vehicle list without typing.
                    if (mDeviceList.size() > 0) {
                        searchAutoComplete.showDropDown();
                    }
                }
            });

            // Consumes the selection so the default handling below does not run for the search
            // item.
            return true;
        }

        // to show start date dialog to select start timing for map history
        if (id == R.id.action_start_end_dates) {
            // The panels switch at once, before any date is picked.
            showStartDatePicker();
            history_ll1.setVisibility(View.GONE);
            ll_distance.setVisibility(View.VISIBLE);
            history_ll2.setVisibility(View.VISIBLE);
        }


        // Items not handled above go on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    //Search method to search for any item using the provided query
    private void search(SearchView searchView) {
        // Text changes are marked as handled, and a submit is left to the SearchView's default
        // handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining keeps this instance, and fields such as mEventHistoryList and markerArrayList,
        // through configuration changes while onCreateView builds a new view.
        setRetainInstance(true);

        // mainActivity was set in onViewCreated, which runs before this callback.
        mainActivity.fab.hide();
    }

    /**
     * Returns true only when Play services is available. A user-resolvable error shows the Google
     * dialog with PLAY_SERVICES_RESOLUTION_REQUEST. Any other error shows an alert that finishes
     * the host activity when it is dismissed.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mainActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(mainActivity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
                dialog.setTitle(getResources().getString(R.string.title_play_service_message));
                dialog.setCancelable(true);
                dialog.setMessage(getResources().getString(R.string.play_service_message));
                dialog.setPositiveButton(getResources().getString(R.string.ok_button),
                        null);
                // Any dismissal, including the OK button or a cancel, finishes the activity.
                dialog.setOnDismissListener(alert -> mainActivity.finish());
                dialog.show();
            }
            return false;
        }
        return true;
    }


    /**
     * Only the release of the back key acts; popping with a null name and POP_BACK_STACK_INCLUSIVE
     * removes every back stack entry. Presses and other keys return false so they pass on.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.i(TAG, "keyCode: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                Log.i(TAG, "onKey Back in Livetrack!!!");
                FragmentManager fm = getFragmentManager();
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            }
        }
        return false;
    }

    // display the device details in bottom sheet layout
    public void setMarkerDetails(Device device) {
        // show the details in info window (bottom sheet layout)
        // set timestamp
        tvTimestamp.setText(device.getTimestamp());
        // set todays odo
        tvTodaysOdo.setText(device.getTodaysODO() + " Kms");
        tvVehicleName.setText(device.getVehicleName());

        // set speed and running/idle status from ignition
        if (device.getAcc_status() == 1) {
            // Acc status 1 counts as running and shows the speed in green; any other value shows
            // ignition off in red.
            String speedText = device.getSpeed() + " Km/h";
            tvStatus.setText("Running, " + speedText);
            tvStatus.setTextColor(getResources().getColor(R.color.green));
        } else {
            tvStatus.setText("Ignition Off");
            tvStatus.setTextColor(getResources().getColor(R.color.red));
        }
        // show digital I/O status
        if (device.getD1_name() != null && !device.getD1_name().isEmpty()) {
            // device has digital I/O
            if (!device.getD1_0_on_or_off().isEmpty() && !device.getD1_1_on_or_off().isEmpty()) {
                // A D1 description is shown only when both on/off flags are non-empty.
                tvD1_status.setVisibility(View.VISIBLE);
                // Together the two chains pick the description for the current D1_status when its
                // flag reads "of" or "on" in any case; for example status 1 with flag "on" shows
                // D1_1_description. With any other flag text the view keeps its previous text.
                if (device.getD1_status() == 0 && device.getD1_0_on_or_off().equalsIgnoreCase("of")) {
                    tvD1_status.setText(device.getD1_0_description());
                } else if (device.getD1_status() == 1 && device.getD1_1_on_or_off().equalsIgnoreCase("of")) {
                    tvD1_status.setText(device.getD1_1_description());
                }
                if (device.getD1_status() == 1 && device.getD1_1_on_or_off().equalsIgnoreCase("on")) {
                    tvD1_status.setText(device.getD1_1_description());
                } else if (device.getD1_status() == 0 && device.getD1_0_on_or_off().equalsIgnoreCase("on")) {
                    tvD1_status.setText(device.getD1_0_description());
                }
            }
        }
    }

    // this is to show subtitle on applications title bar
    public void updateSubTitle() {
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle("");
        }
    }

    /**
     * Asks for the start time; the dialog opens at 00:00 in 12-hour mode and the result is
     * zero-padded, so hour 9 and minute 5 give "09:05". It joins dateStr from the start date
     * dialog with that time and opens the end date dialog.
     */
    public void showStartTimePicker() {
        final Calendar c = Calendar.getInstance();
        int mYear, mMonth, mDay;
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // create a TimePicker dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(mainActivity,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        if (hourOfDay < 10) {
                            timeStr = "0" + hourOfDay;
                        } else {
                            timeStr = "" + hourOfDay;
                        }
                        if (minute < 10) {
                            timeStr = timeStr + ":0" + minute;
                        } else {
                            timeStr = timeStr + ":" + minute;
                        }
                        // start_date_time must be built here, before showEndDatePicker, because
                        // the end date dialog overwrites dateStr.
                        start_date_time = dateStr + " " + timeStr;
                        showEndDatePicker();
                    }
                }, 0, 0, false);
        timePickerDialog.show();
    }

    /**
     * Asks for the end time, opening at 23:59, builds end_date_time the same way and then fetches
     * and draws the range, following the steps of getMapHistory but keeping the picked range.
     */
    public void showEndTimePicker() {
        final Calendar c = Calendar.getInstance();
        int mYear, mMonth, mDay;
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // create a TimePicker dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(mainActivity,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        if (hourOfDay < 10) {
                            timeStr = "0" + hourOfDay;
                        } else {
                            timeStr = "" + hourOfDay;
                        }
                        if (minute < 10) {
                            timeStr = timeStr + ":0" + minute;
                        } else {
                            timeStr = timeStr + ":" + minute;
                        }
                        end_date_time = dateStr + " " + timeStr;

                        history_ll2.setVisibility(View.VISIBLE);
                        ll_distance.setVisibility(View.VISIBLE);
                        history_ll1.setVisibility(View.GONE);

                        userLocalStore.saveJsonStringEventHistory("");

                        if (isReplayOn) {
                            Toast.makeText(mainActivity, "Replay is running!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        marker = null;
                        // Also rewinds idx, which getMapHistory leaves alone.
                        idx = 0;
                        progressBar.setVisibility(View.VISIBLE);
                        clearHistoryDisplay();
                        clearMap();

                        // fetch the events for the selected period
                        ServerRequests serverRequests = new ServerRequests(mainActivity);
                        // The callback reads the stored JSON as getMapHistory does; here any
                        // exception from drawing is caught, not only ParseException.
                        serverRequests.fetchEventsInBackground(imei, start_date_time, end_date_time, "0", new ApiCallBack() {
                            @Override
                            public void done(int returnCode) {
                                progressBar.setVisibility(View.GONE);
                                if (mEventHistoryList != null) {
                                    mEventHistoryList.clear();
                                }

                                String jsonString = userLocalStore.getJsonStringEventHistory();
                                mEventHistoryList = new Gson().fromJson(jsonString,
                                        new TypeToken<List<EventHistory>>() {
                                        }.getType());
                                if (mEventHistoryList == null || mEventHistoryList.size() == 0) {
                                    Toast.makeText(mainActivity, "No events found", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Log.d(TAG, "EventMarkers : " + mEventHistoryList.size());
                                try {
                                    drawEventsOnMap(mEventHistoryList);
                                    hideMarkers(true);
                                    replayStartBtn.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    Log.d(TAG, "1. ERROR Exception in drawEventsOnMap " + e.getMessage());
                                    Toast.makeText(mainActivity, "Error in showing locations!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }, 23, 59, false);
        timePickerDialog.show();
    }

    /**
     * Every event adds its point to points, to the bounds and to the route, and adds one route
     * marker; the first event also gets a start marker and the last an end marker placed before
     * its own route marker. With two or more events, markerArrayList holds n + 2 entries in the
     * order start, event 0, events 1 to n - 2, end, event n - 1. A gap longer than MIN_SEC adds a
     * hidden park marker; after the loop the route, the camera fit and the trip texts are set.
     */
    private void drawEventsOnMap(ArrayList<EventHistory> eventHistoryList) throws ParseException {
        // The bounds take every point; both callers return before drawing when the list is empty,
        // so build() has at least one point.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The first and last points are added twice in a row, once by the start or end block and
        // once by the per-event branch.
        PolylineOptions rectLine = new PolylineOptions().width(7).color(
                Color.RED).geodesic(true);

        markerArrayList = new ArrayList<Marker>();
        parkingArrayList = new ArrayList<Marker>();
        parkList = new ArrayList<Marker>();
        points = new ArrayList<LatLng>();

        lastOdometer = firstOdometer = 0;
        Marker marker = null;

        for (int i = 0; i < eventHistoryList.size(); i++) {
            String markerTitle = "";
            int iconRes = R.drawable.pin30_green_dot;

            EventHistory event = eventHistoryList.get(i);
            LatLng hPoint = new LatLng(event.getLat(), event.getLng());
            points.add(hPoint);
            builder.include(points.get(i));

            // start marker
            if (i == 0 && hPoint != null) {
                rectLine.add(hPoint);
                // The "dir" snippet and the index tag, stored as text, let the info window parse
                // the tag and show that event's address.
                MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.start_point)).position(hPoint).snippet("dir");
                marker = mMap.addMarker(markerOptions);
                marker.setTag(String.valueOf(i));
                markerTitle = "Start Point\n" + event.getDatetime() + "\n";
                markerTitle += "Ignition: " + event.getAcc_status() + "\n";
                markerTitle += "Speed: " + event.getSpeed() + "\n";
                markerTitle += "Odometer: " + event.getOdometer();

                if (marker != null) {
                    marker.setTitle(markerTitle);
                }
                markerArrayList.add(marker);
            }
            // last marker
            if (eventHistoryList.size() - 1 == i) {
                if (hPoint != null) {
                    rectLine.add(hPoint);
                    // The end icon reflects the device's current stored state, looked up by the
                    // event's imei, rather than the event itself.
                    Device device = Utils.getDeviceByimei(userLocalStore, eventHistoryList.get(i).getImei());

                    iconRes = Utils.getLiveTrackingIcon(device.getEquipmentType(), device.isIgnitionOn(), device.getStatus_idx());
                    MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(iconRes)).position(hPoint).snippet("dir");
                    marker = mMap.addMarker(markerOptions);
                    marker.setTag(String.valueOf(i));
                    markerTitle = "End Point\n" + event.getDatetime() + "\n";
                    markerTitle += "Ignition: " + event.getAcc_status() + "\n";
                    markerTitle += "Speed: " + event.getSpeed() + "\n";
                    markerTitle += "Odometer: " + event.getOdometer();
                    if (marker != null) {
                        marker.setTitle(markerTitle);
                    }
                    markerArrayList.add(marker);
                }
                lastOdometer = event.getOdometer();
            }

            // if not the first point and speed > 0 show a directional arrow marker
            // else just show a dot
            if (i > 0 && event.getSpeed() > 0) {
                // Moving events after the first get an arrow chosen by their heading index, 0 to
                // 7; the first event and stopped events get a red dot.
                rectLine.add(hPoint);
                iconRes = getHeadingIconResourceFile(event.getIcon_heading_idx());
                MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(iconRes)).position(hPoint).snippet("dir");
                marker = mMap.addMarker(markerOptions);
                marker.setTag(String.valueOf(i));
                markerArrayList.add(marker);
            } else { // draw a red dot
                rectLine.add(hPoint);
                MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin30_red_dot)).position(hPoint).snippet("dir");
                marker = mMap.addMarker(markerOptions);
                marker.setTag(String.valueOf(i));
                markerArrayList.add(marker);
            }

            // marker now points to this event's route marker, so these lines set its title; the
            // start and end markers keep the titles set above.
            markerTitle = event.getDatetime() + "\n";
            markerTitle += "Ignition: " + event.getAcc_status() + "\n";
            markerTitle += "Speed: " + event.getSpeed() + "\n";
            markerTitle += "Odometer: " + event.getOdometer();
            if (marker != null) {
                marker.setTitle(markerTitle);
            }
            firstOdometer = event.getOdometer();

            long eventTime = event.getTimestamp();
            // previousEventTime holds the previous event's timestamp. It is reset to 0 after each
            // completed draw, so the first event of a draw never runs the park check.
            if (previousEventTime != 0) {
                // Example: previous 3600 and current 9000 give 5400, more than 900, so hr is 1,
                // rem 1800 and mn 30, and the title ends "Idle Time : 1 Hours 30 Minutes ".
                int diff = (int) (eventTime - previousEventTime);
                if (diff > MIN_SEC) {
                    // Reached only after previousEventTime was set by an earlier iteration of this
                    // draw, so i is at least 1. The previous event gives the "From" time and the
                    // current event the "To" time. The marker itself is placed at the current
                    // point.
                    event = eventHistoryList.get(i - 1);

                    int hr = diff / 3600;
                    int rem = diff % 3600;
                    int mn = rem / 60;
                    String duration = "From " + event.getDatetime() + " To " + eventHistoryList.get(i).getDatetime() + "\n Idle Time : ";
                    if (hr > 0) {
                        duration += hr + " Hours ";
                    }
                    if (mn > 0) {
                        duration += mn + " Minutes ";
                    }
                    // Park markers start hidden and carry the snippet "Park"; their tag is the
                    // Integer index, whose text is the key the info window looks up in
                    // parkAddress.
                    MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_red_dot)).position(hPoint).title(duration).visible(false).snippet("Park");

                    marker = mMap.addMarker(markerOptions);
                    marker.setTag(i);
                    parkingArrayList.add(marker);
                }
            }
            previousEventTime = eventTime;
        }

        // plot the route between start and end  stop points
        polyline = mMap.addPolyline(rectLine);
        // move camera to zoom on map and zoom on device location
        CameraUpdate center = CameraUpdateFactory.newLatLngBounds(builder.build(), 10);

        // this will do zoom to center and full displaying on screen
        mMap.animateCamera(center);

        // Cleared so the next draw starts with no previous time; otherwise its first event would
        // be compared with this draw's last event.
        previousEventTime = 0;

        // update the trip distance and odometer display
        if (eventHistoryList != null && eventHistoryList.size() > 0) {
            try {
                // Trip distance is the last minus the first odometer reading, e.g. 1200.5 and
                // 1234.75 give "Trip: 34.25 Kms" and "Odo: 1234.75 Kms"; String.format uses the
                // default locale's decimal separator.
                double todayOdo_start = eventHistoryList.get(0).getOdometer();
                double todayOdo_end = eventHistoryList.get(eventHistoryList.size() - 1).getOdometer();
                tvTripDistance.setText("Trip: " + String.format("%.2f", todayOdo_end - todayOdo_start) + " Kms");
                tvOdometerDistance.setText("Odo: " + String.format("%.2f", todayOdo_end) + " Kms");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With isHide true and more than one park marker, hides the route markers and logs the tags of
     * all park markers but the last. With false it removes the markers in parkList and passes the
     * stored show-markers preference directly as the hide flag.
     */
    private void showParking(boolean isHide) {
        if (isHide) {
            // display parking markers
            if (parkingArrayList.size() > 1) {
                hideMarkers(true);
                for (int i = 0; i < parkingArrayList.size() - 1; i++) {
                    Log.d("Park Tag", "Tag = " + parkingArrayList.get(i).getTag().toString());
                }
            }
        } else {
            // remove the markers
            if (parkList.size() > 0) {
                for (int i = 0; i < parkList.size(); i++) {
                    parkList.get(i).remove();
                }
                boolean showMarker = userLocalStore.getShowMarkersPreference();
                hideMarkers(showMarker);
            }
        }
    }

    private void hideMarkers(boolean isHideMarker) {
        if (markerArrayList == null || markerArrayList.size() <= 0) {
            return;
        }

        // Both branches touch indices 1 to size - 2 only; index 0 and the last index keep their
        // state, and with fewer than three markers nothing changes.
        if (isHideMarker) {
            // hide all markers except the start and end points
            for (int i = 1; i < markerArrayList.size() - 1; i++) {
                markerArrayList.get(i).setVisible(false);
            }
        } else {
            // to show all markers
            for (int i = 1; i < markerArrayList.size() - 1; i++) {
                markerArrayList.get(i).setVisible(true);
            }
        }
    }

    private void removeMarkerArray() {
        for (int i = 0; i < markerArrayList.size(); i++) {
            markerArrayList.remove(i);
        }
    }

    /**
     * Builds a full camera position; animate chooses an animated or an immediate move in
     * changeCameraPosition.
     */
    public void navigateToPoint(LatLng latLng, float tilt, float bearing, float zoom, boolean animate) {
        CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(zoom).bearing(bearing).tilt(tilt).build();
        changeCameraPosition(position, animate);

    }

    /**
     * Only the target is set; every other camera value is what CameraPosition.Builder starts with.
     */
    public void navigateToPoint(LatLng latLng, boolean animate) {
        CameraPosition position = new CameraPosition.Builder().target(latLng).build();
        changeCameraPosition(position, animate);
    }

    private void changeCameraPosition(CameraPosition cameraPosition, boolean animate) {

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

        if (animate) {
            mMap.animateCamera(cameraUpdate);

        } else {
            mMap.moveCamera(cameraUpdate);
        }
    }

    public void clearMarkers() {
        // clear removes every marker and polyline from the map, including the route and any replay
        // line.
        mMap.clear();
        markerArrayList.clear();
    }

    /**
     * selectedMarker must have been set by highLightMarker first; the marker leaves both the list
     * and the map.
     */
    public void removeSelectedMarker() {
        markerArrayList.remove(selectedMarker);
        selectedMarker.remove();
    }

    /**
     * Only records the marker as selected; nothing on the map changes.
     */
    private void highLightMarker(int index) {

        highLightMarker(markerArrayList.get(index));
    }

    private void highLightMarker(Marker marker) {

        this.selectedMarker = marker;
    }

    private void resetMarkers() {
        // Replaces every route icon with the default red pin.
        for (Marker marker : markerArrayList) {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        }
    }

    /**
     * Turns the marker from its current rotation to toRotation in a straight numeric blend over
     * 1000 / replaySpeed ms, e.g. 250 ms at 4X, in 16 ms steps. While one rotation runs,
     * isMarkerRotating is true, so a second call is ignored and that turn does not happen.
     */
    private void rotateMarker(final Marker marker, final float toRotation) {
        if (!isMarkerRotating) {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final float startRotation = marker.getRotation();
            final long duration = 1000 / replaySpeed;

            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    isMarkerRotating = true;

                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);

                    float rot = t * toRotation + (1 - t) * startRotation;

                    marker.setRotation(rot);

                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        isMarkerRotating = false;
                    }
                }
            });
        }
    }


    /**
     * Initial great-circle bearing from the first point to the second, in degrees 0 to 360
     * clockwise from north. Example: two points on the equator with the second further east give y
     * = sin(dLon) and x = 0, so atan2 yields 90 degrees.
     */
    private double bearingBetweenLocations(LatLng latLng1, LatLng latLng2) {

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
        // Shifts the -180 to 180 range of atan2 to 0 to 360, so -90 becomes 270.
        brng = (brng + 360) % 360;

        return brng;
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void showMarkerDetails(EventHistory event) {
        // Fills the history panel for one replay step; distances are added in the units the server
        // sends and shown divided by 1000, so 250 then 750 give "1.00 Kms".
        if (event != null) {
            this.histVehicleName.setText(this.vehicleName);
            this.histDateTime.setText(event.getDatetime());
            this.histIgnition.setText(event.getAcc_status() + "\n" + event.getSpeed() + " km/h");
            if (event.getDistance() > 0) {
                tripRunningDist += event.getDistance();
            }
            this.histOdometer.setText(String.format("%.2f", tripRunningDist / 1000) + " Kms");
            this.histD1_Status.setText(event.getD1_status());
        }
    }

    private void clearHistoryDisplay() {
        // Keeps the vehicle name and blanks the other history fields.
        this.histVehicleName.setText(this.vehicleName);
        this.histDateTime.setText("");
        this.histIgnition.setText("");
        this.histOdometer.setText("");
        this.histD1_Status.setText("");
    }

    private void clearMap() {
        // Does nothing until the map exists; the lists are emptied in place, so other references
        // to them stay valid.
        if (mMap != null) {
            mMap.clear();
            if (points != null) {
                points.clear();
            }
            if (markerArrayList != null) {
                markerArrayList.clear();
            }
            if (parkingArrayList != null) {
                parkingArrayList.clear();
            }
            if (parkList != null) {
                parkList.clear();
            }
            if (replayLinePoints != null) {
                replayLinePoints.clear();
            }
            // animation stop
            if (animator != null && isReplayOn) {
                animator.stopAnimation();
            }
            // Each replay start creates new options before using them.
            rectOptions = null;
        }
    }

    /**
     * Asks for the start date, opening on today, and stores it in dateStr as yyyy-MM-dd before
     * opening the start time dialog. The picker's month is 0-based, so month index 2 with day 7
     * becomes "-03-07".
     */
    public void showStartDatePicker() {
        // get calender instance and render date picker
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mHr = c.get(Calendar.HOUR_OF_DAY);
        int mMins = c.get(Calendar.MINUTE);

        Toast.makeText(mainActivity, "Select Start Date", Toast.LENGTH_SHORT).show();
        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // build the selected date as yyyy-MM-dd
                month = month + 1;
                if (year < 10) {
                    dateStr = "0" + year;
                } else {
                    dateStr = "" + year;
                }
                if (month < 10) {
                    dateStr += "-0" + month;
                } else {
                    dateStr += "-" + month;
                }
                if (day < 10) {
                    dateStr += "-0" + day;
                } else {
                    dateStr += "-" + day;
                }
                showStartTimePicker();
            }
        }, mYear, mMonth, mDay);
        dpd.show();
    }

    /**
     * Same as the start date dialog, but it overwrites dateStr with the end date and opens the end
     * time dialog.
     */
    public void showEndDatePicker() {
        // get calender instance and render date picker
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mHr = c.get(Calendar.HOUR_OF_DAY);
        int mMins = c.get(Calendar.MINUTE);

        Toast.makeText(mainActivity, "Select End Date", Toast.LENGTH_SHORT).show();

        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // build the selected date as yyyy-MM-dd
                month = month + 1;
                if (year < 10) {
                    dateStr = "0" + year;
                } else {
                    dateStr = "" + year;
                }
                if (month < 10) {
                    dateStr += "-0" + month;
                } else {
                    dateStr += "-" + month;
                }
                if (day < 10) {
                    dateStr += "-0" + day;
                } else {
                    dateStr += "-" + day;
                }
                showEndTimePicker();
            }
        }, mYear, mMonth, mDay);
        dpd.show();
    }

    /**
     * Today as yyyy-MM-dd; month index 0 and day 5, for example, give "-01-05".
     */
    public String getTodaysDate() {
        final Calendar c = Calendar.getInstance();
        int mYear, mMonth, mDay;
        mYear = c.get(Calendar.YEAR);
        mMonth = 1 + c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        String str = "";
        if (mYear < 10) {
            str = "0" + mYear;
        } else {
            str = "" + mYear;
        }
        if (mMonth < 10) {
            str += "-0" + mMonth;
        } else {
            str += "-" + mMonth;
        }
        if (mDay < 10) {
            str += "-0" + mDay;
        } else {
            str += "-" + mDay;
        }
        return str;
    }

    /**
     * Now in local time as yyyy-MM-dd HH:mm, on a 24-hour clock and without seconds; this is the
     * end of every spinner-driven range.
     */
    public String getCurrentDateTime() {
        // get calender instance and render date picker
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mHr = c.get(Calendar.HOUR_OF_DAY);
        int mMins = c.get(Calendar.MINUTE);

        String str = "";
        mMonth = mMonth + 1;
        if (mYear < 10) {
            str += "0" + mYear;
        } else {
            str += "" + mYear;
        }
        if (mMonth < 10) {
            str += "-0" + mMonth;
        } else {
            str += "-" + mMonth;
        }
        if (mDay < 10) {
            str += "-0" + mDay;
        } else {
            str += "-" + mDay;
        }
        if (mHr < 10) {
            str += " 0" + mHr;
        } else {
            str += " " + mHr;
        }
        if (mMins < 10) {
            str += ":0" + mMins;
        } else {
            str += ":" + mMins;
        }

        return str;
    }

    /**
     * Start of a spinner range in the same format. Below 24 hours it is now minus hoursBack; 24
     * gives today at 00:00; 48 gives yesterday at 00:00; larger values go back hoursBack hours and
     * keep the current time. Example: at 15:40, 8 gives 07:40 today and 72 gives 15:40 three days
     * earlier.
     */
    public String getStartDateTime(int hoursBack) {
        // get calender instance
        final Calendar c = Calendar.getInstance();
        int mYear = 0, mMonth = 0, mDay = 0, mHr = 0, mMins = 0;

        // hours selected
        if (hoursBack < 24) {
            // Calendar.add rolls over days, months and years, so going back 3 hours from 01:00
            // gives 22:00 on the previous day.
            c.add(Calendar.HOUR, -hoursBack);
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            mHr = c.get(Calendar.HOUR_OF_DAY);
            mMins = c.get(Calendar.MINUTE);
            mMonth = mMonth + 1;
        } else if (hoursBack == 24) {
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            mHr = 0;
            mMins = 0;
            mMonth = mMonth + 1;
        } else if (hoursBack == 48) {
            c.add(Calendar.DATE, -1);
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            mHr = 0;
            mMins = 0;
            mMonth = mMonth + 1;
        } else {
            c.add(Calendar.HOUR, -hoursBack);
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            mHr = c.get(Calendar.HOUR_OF_DAY);
            mMins = c.get(Calendar.MINUTE);
            mMonth = mMonth + 1;
        }
        String str = "";
        if (mYear < 10) {
            str += "0" + mYear;
        } else {
            str += "" + mYear;
        }
        if (mMonth < 10) {
            str += "-0" + mMonth;
        } else {
            str += "-" + mMonth;
        }
        if (mDay < 10) {
            str += "-0" + mDay;
        } else {
            str += "-" + mDay;
        }
        if (mHr < 10) {
            str += " 0" + mHr;
        } else {
            str += " " + mHr;
        }
        if (mMins < 10) {
            str += ":0" + mMins;
        } else {
            str += ":" + mMins;
        }

        return str;
    }

    /**
     * Shows the three action rows; fab_main stays visible so that the menu can be closed again.
     */
    private void showFabMenu() {
        isFabOpen = true;

        ll_fab_markers.setVisibility(View.VISIBLE);
        ll_fab_forward.setVisibility(View.VISIBLE);
        ll_fab_play.setVisibility(View.VISIBLE);

        fab_main.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the action rows and records the closed state; fab_main itself is not hidden.
     */
    private void closeFabMenu() {
        isFabOpen = false;

        ll_fab_markers.setVisibility(View.GONE);
        ll_fab_forward.setVisibility(View.GONE);
        ll_fab_play.setVisibility(View.GONE);
    }

    /**
     * Get the bearing of LatLng a order to LatLng b.
     *
     * @param a {@link LatLng} of 1st Point.
     * @param b {@link LatLng} of 2nd Point.
     * @return The bearing of the given location a.
     */
    private float bearingBetweenLatLngs(LatLng a, LatLng b) {
        // Location.bearingTo gives degrees east of true north from -180 to 180, not the 0 to 360
        // of bearingBetweenLocations.
        return convertLatLngToLocation(a).bearingTo(convertLatLngToLocation(b));
    }

    /**
     * Convert a {@link LatLng} into a {@link Location}.
     *
     * @param latLng {@link LatLng} that needs to be converted into a location.
     * @return An Android {@link Location}.
     */
    private Location convertLatLngToLocation(LatLng latLng) {
        // The provider name is left empty; only latitude and longitude are used.
        Location loc = new Location("");
        loc.setLatitude(latLng.latitude);
        loc.setLongitude(latLng.longitude);
        return loc;
    }

    //For animation vehicle
    public class Animator implements Runnable {

        /**
         * The replay walks markerArrayList one segment at a time: each run() frame divides the
         * time since start by the segment's duration, blends the segment's two end points with
         * that fraction and reposts itself on mHandler every 16 ms until the fraction reaches 1.
         */
        private final Interpolator interpolator = new LinearInterpolator();

        private static final int BEARING_OFFSET = 20;
        private static final int ANIMATE_SPEED = 2700;
        private static final int ANIMATE_SPEED_TURN = 4000;


        /**
         * markerPos and secondPos are the first two route markers, used once to place the tracking
         * marker and aim it.
         */
        private LatLng markerPos;

        private LatLng secondPos;


        /**
         * Segment index: segment k runs from markerArrayList entry k to entry k + 1.
         */
        int currentIndex = 0;

        /**
         * Camera values stepped only by adjustCameraPosition.
         */
        float tilt = 90;
        float zoom = 15.5f;
        boolean upward = true;

        /**
         * Uptime at which the current segment began.
         */
        long start = SystemClock.uptimeMillis();

        LatLng endLatLng = null;
        LatLng beginLatLng = null;

        /**
         * Set by initialize; when true, every frame appends the new position to replayLine.
         */
        boolean showPolyline = false;

        /**
         * Needs at least two markers, since the first segment reads entries 0 and 1.
         */
        public void reset() {
            start = SystemClock.uptimeMillis();
            currentIndex = 0;
            endLatLng = getEndLatLng();
            beginLatLng = getBeginLatLng();

        }

        /**
         * Removes the tracking marker and the replay line, cancels pending animator frames on
         * mHandler, marks replay as off and lets the screen turn off again. It also runs from
         * onDestroy.
         */
        public void stop() {
            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (trackingMarker != null) {
                trackingMarker.remove();
            }
            if (replayLine != null) {
                replayLine.remove();
            }

            mHandler.removeCallbacks(animator);
            isReplayOn = false;
            replayStartBtn.setVisibility(View.VISIBLE);
        }

        /**
         * Sets up a replay in this order: segment state, replay line, tracking marker and an
         * opening camera move; frames start only when that camera move finishes.
         */
        public void initialize(boolean showPolyLine) {

            reset();
            this.showPolyline = showPolyLine;

            highLightMarker(0);

            if (showPolyLine) {
                // rectOptions must be non-null here; the play handlers create it just before
                // starting.
                replayLine = initializePolyLine();
            }

            //move to start from 1st
            markerPos = markerArrayList.get(0).getPosition();
            secondPos = markerArrayList.get(1).getPosition();

            setupCameraPositionForMovement(markerPos, secondPos);
        }

        /**
         * Returns a segment duration in milliseconds, chosen by length and divided by replaySpeed:
         * up to 150 m 2800, up to 250 m 3800, up to 500 m 4800, above that 5800. Example: 200 m at
         * 4X gives 3800 / 4 = 950.
         */
        private int getAnimationSpeedByDistance(LatLng latLng1, LatLng latLng2) {

            final double lat1 = latLng1.latitude;
            final double lng1 = latLng1.longitude;
            final double lat2 = latLng2.latitude;
            final double lng2 = latLng2.longitude;

            Location loc1 = new Location("");
            loc1.setLatitude(lat1);
            loc1.setLongitude(lng1);

            Location loc2 = new Location("");
            loc2.setLatitude(lat2);
            loc2.setLongitude(lng2);

            float distanceInMeters = loc1.distanceTo(loc2);
            if (distanceInMeters >= 0.0f && distanceInMeters <= 150) {
                return 2800 / replaySpeed;
            } else if (distanceInMeters > 150.0f && distanceInMeters <= 250) {
                return 3800 / replaySpeed;
            } else if (distanceInMeters > 250.0f && distanceInMeters <= 500) {
                return 4800 / replaySpeed;
            } else {
                return 5800 / replaySpeed;
            }

        }

        /**
         * Adds the flat tracking marker at the first point, rotated toward the second, with the
         * vehicle's live icon at 120 by 120, then levels the camera and centres it at zoom 16 or
         * the current zoom if higher. The camera move lasts one segment's duration; its onFinish
         * restarts the timing and posts the first frame, while a cancelled move only logs, so no
         * frame is posted.
         */
        private void setupCameraPositionForMovement(LatLng markerPos, LatLng secondPos) {
            float bearing = bearingBetweenLatLngs(markerPos, secondPos);
            Log.d(TAG, "Marker bearing = " + bearing);
            // setup new marker in the first point
            Bitmap bm = null;
            int iconRes = R.drawable.pin30_green_dot;

            // The icon follows the stored state of the current imei.
            Device device = Utils.getDeviceByimei(userLocalStore, imei);
            BitmapDrawable bitmapDrawable;
            MarkerOptions markerOptions;

            iconRes = Utils.getLiveTrackingIcon(device.getEquipmentType(), device.isIgnitionOn(), device.getStatus_idx());

            bitmapDrawable = ((BitmapDrawable) mainActivity.getResources().getDrawable(iconRes));
            bm = bitmapDrawable.getBitmap();
            bm = Bitmap.createScaledBitmap(bm, width + 20, height + 20, false);

            markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bm)).position(markerPos).title(vehicleName).anchor(0.5f, 0.5f).rotation(bearing).flat(true);
            trackingMarker = mMap.addMarker(markerOptions);
            markerId = trackingMarker.getId();
            trackingMarker.hideInfoWindow();
            // move the camera to the first point, flat, at zoom 16 or more
            CameraPosition cameraPosition = new CameraPosition.Builder().target(markerPos).bearing(0).tilt(0).zoom((mMap.getCameraPosition().zoom >= 16 ? mMap.getCameraPosition().zoom : 16)).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), getAnimationSpeedByDistance(markerPos, secondPos), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    System.out.println("finished camera");
                    // Restarting the clock here makes the first segment begin after the camera
                    // move instead of counting the time that move took.
                    animator.reset();
                    Handler handler = new Handler();
                    handler.post(animator);

                }

                @Override
                public void onCancel() {
                    System.out.println("cancelling camera");
                }
            });
        }

        private Polyline initializePolyLine() {
            // Seeds the line with the start point; no colour is set, so the Maps default applies.
            rectOptions.add(markerArrayList.get(0).getPosition());
            return mMap.addPolyline(rectOptions.width(7.5f));
        }

        /**
         * Reads the current points, appends one and writes them back, so the line gains a point on
         * every frame, about 60 per second.
         */
        private void updatePolyLine(LatLng latLng) {
            replayLinePoints = replayLine.getPoints();
            replayLinePoints.add(latLng);
            replayLine.setPoints(replayLinePoints);
        }

        /**
         * Ends the replay: stop removes the tracking marker, the replay line and pending frames,
         * then the point lists are emptied, the index rewinds and the camera jumps to the segment
         * start it had reached.
         */
        public void stopAnimation() {
            animator.stop();
            isReplayOn = false;
            if (replayLine != null) {
                replayLine.remove();
            }

            if (points != null && points.size() > 0) {
                points.clear();
            }

            if (replayLinePoints != null && !replayLinePoints.isEmpty()) {
                // removeAll on the list itself empties replayLinePoints, the list last read from
                // replayLine.
                replayLinePoints.removeAll(replayLinePoints);
            }
            currentIndex = 0;
            // move the camera back to the current segment start
            if (beginLatLng != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(beginLatLng));
            }
            beginLatLng = null;
            endLatLng = null;

        }

        /**
         * With two or fewer route markers nothing starts.
         */
        public void startAnimation(boolean showPolyLine) {
            if (markerArrayList.size() > 2) {
                animator.initialize(showPolyLine);
            }
        }

        @Override
        public void run() {

            long elapsed = SystemClock.uptimeMillis() - start;

            // The duration is recomputed on every frame, so a speed change applies mid-segment;
            // halfway through a 2800 ms segment, for example, switching to 2X makes t reach 1 and
            // ends the segment.
            double t = interpolator.getInterpolation((float) elapsed
                    / getAnimationSpeedByDistance(beginLatLng, endLatLng));

            // Straight-line blend of latitude and longitude: begin (0, 0) and end (0, 0.002) at t
            // 0.25 give (0, 0.0005).
            double lat = t * endLatLng.latitude + (1 - t) * beginLatLng.latitude;

            double lng = t * endLatLng.longitude + (1 - t)
                    * beginLatLng.longitude;

            LatLng newPos = new LatLng(lat, lng);

            trackingMarker.setPosition(newPos);
            marker = trackingMarker;
            if (showPolyline) {
                updatePolyLine(newPos);
            }

            if (t < 1) {

                mHandler.postDelayed(this, 16);

            } else {

                // More segments remain while currentIndex < size - 2; with 5 markers, segments 0
                // to 3 play, and finishing segment 3 takes the else branch.
                if (currentIndex < markerArrayList.size() - 2) {

                    currentIndex++;

                    endLatLng = getEndLatLng();
                    beginLatLng = getBeginLatLng();

                    start = SystemClock.uptimeMillis();

                    //Show speed overspeed > 60 hint the marker bounce
                    if (currentIndex < markerArrayList.size() - 3 && mEventHistoryList.get(currentIndex).getSpeed() >= 60f) {
                        // Checked only while currentIndex < size - 3: the event at currentIndex is
                        // compared with 60, and the marker at currentIndex + 1 bounces for 1500
                        // ms.
                        Toast.makeText(mainActivity, "Overspeed > 60", Toast.LENGTH_SHORT).show();
                        final long currentTime = SystemClock.uptimeMillis();
                        // Cancels any bounce still running before starting this one.
                        bounceHandler.removeCallbacks(bounceRunnable);

                        // When the show-markers preference is on, the bounced marker is made
                        // visible first, since route markers are hidden after a draw.
                        if (userLocalStore.getShowMarkersPreference()) {
                            hideStatus = true;
                            markerArrayList.get(currentIndex + 1).setVisible(true);
                        }

                        bounceRunnable = new BounceAnimation(currentTime, 1500,
                                markerArrayList.get(currentIndex + 1), bounceHandler, hideStatus);
                        bounceHandler.post(bounceRunnable);

                        final Marker bounced = markerArrayList.get(currentIndex + 1);
                        // A one-shot Timer hides the bounced marker 5 s later; the hide is posted
                        // to the UI thread because the Maps API must be called on the main thread.
                        Timer timer = new Timer();

                        //this will hide after bounced
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (userLocalStore.getShowMarkersPreference()) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            bounced.setVisible(false); //hide marker after bounce
                                        }
                                    });
                                }
                                // One task only: ending the timer ends its thread.
                                timer.cancel();
                            }
                        }, 5000);

                    }

                    // Turns the icon toward the new segment over 1000 / replaySpeed ms while the
                    // camera moves to the segment's end.
                    float bearing = bearingBetweenLatLngs(beginLatLng, endLatLng);
                    highLightMarker(currentIndex);
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(endLatLng).tilt(0).zoom(mMap.getCameraPosition().zoom).build();

                    rotateMarker(trackingMarker, bearing);
                    // Markers outnumber events by two, so this guard keeps the event lookup in
                    // range near the end.
                    if (currentIndex < mEventHistoryList.size()) {
                        currEvent = mEventHistoryList.get(currentIndex);

                        // displays all event details on bottom sheet view
                        showMarkerDetails(currEvent);
                    }

                    // The camera move lasts as long as the marker's segment, so both arrive
                    // together.
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), getAnimationSpeedByDistance(beginLatLng, endLatLng), null);
                    start = SystemClock.uptimeMillis();
                    mHandler.postDelayed(animator, 16);

                } else {

                    // Final step: stopAnimation removes the tracking marker and the line, the
                    // buttons return to their idle state, and the running distance restarts at 0.
                    currentIndex++;
                    highLightMarker(currentIndex);
                    stopAnimation();
                    replayStopBtn.setVisibility(View.GONE);
                    replayStartBtn.setVisibility(View.VISIBLE);
                    tripRunningDist = 0;
                }
            }
        }

        private LatLng getEndLatLng() {
            // Valid only while currentIndex + 1 < size, which the check in run keeps.
            return markerArrayList.get(currentIndex + 1).getPosition();
        }

        private LatLng getBeginLatLng() {
            return markerArrayList.get(currentIndex).getPosition();
        }

        /**
         * Each call moves tilt one degree toward 90 or toward 0 and changes zoom by 0.01 the
         * opposite way, reversing direction at either end without a step; it returns the new tilt.
         */
        private float adjustCameraPosition() {

            if (upward) {

                if (tilt < 90) {

                    tilt++;
                    zoom -= 0.01f;

                } else {
                    upward = false;
                }

            } else {
                if (tilt > 0) {

                    tilt--;
                    zoom += 0.01f;

                } else {
                    upward = true;
                }

            }

            return tilt;
        }

    }

    //                                       ---- Show bouncing marker when speed is over 60 kmph
    //--------------------------------------------------------------------------------------------

    private static class BounceAnimation implements Runnable {

        private final Marker mMarker;
        private final long mStart, mDuration;
        private final Interpolator mInterpolator;
        private final Handler mHandler;
        private final boolean hideStatus;

        private BounceAnimation(final long start, final long duration, final Marker marker, final Handler handler, boolean hide) {
            mStart = start;
            mDuration = duration;
            mMarker = marker;
            mHandler = handler;
            hideStatus = hide;
            mInterpolator = new BounceInterpolator();
        }

        @Override
        public void run() {
            // t runs from 1 down to 0 along the bounce curve, so the anchor's vertical value goes
            // from 2.2 to 1.0, lifting the icon up to 1.2 icon heights above its point before it
            // lands; past mDuration t is clamped to 0 and no further frame is posted.
            final long elapsed = SystemClock.uptimeMillis() - mStart;
            final float t = Math.max(1 - mInterpolator.getInterpolation((float) elapsed / mDuration), 0);
            mMarker.setAnchor(0.5f, 1.0f + 1.2f * t);

            if (t > 0.0) {
                // Post again 16ms later.
                mHandler.postDelayed(this, 16);
            }
        }
    }


    /**
     * returns the heading arrow icon for the given heading index
     *
     * @param idx heading index (0 to 7)
     * @return drawable resource id of the icon, a plain dot for any other index
     */
    public int getHeadingIconResourceFile(int idx) {
        // drawEventsOnMap passes each moving event's heading index here.
        int res = R.drawable.pin30_green_dot;

        if (idx == 0) {
            res = R.drawable.pin30_green_h0;
        } else if (idx == 1) {
            res = R.drawable.pin30_green_h1;
        } else if (idx == 2) {
            res = R.drawable.pin30_green_h2;
        } else if (idx == 3) {
            res = R.drawable.pin30_green_h3;
        } else if (idx == 4) {
            res = R.drawable.pin30_green_h4;
        } else if (idx == 5) {
            res = R.drawable.pin30_green_h5;
        } else if (idx == 6) {
            res = R.drawable.pin30_green_h6;
        } else if (idx == 7) {
            res = R.drawable.pin30_green_h7;
        }
        return res;
    }

    /**
     * Same lookup with the mipmap set: index 0 gives ic_marker_green_1 up to index 7 giving
     * ic_marker_green_8, and any other index gives the red dot.
     */
    public int getHeadingIconResourceFile_old(int idx) {
        int res = R.mipmap.ic_marker_red_dot;

        if (idx == 0) {
            res = R.mipmap.ic_marker_green_1;
        } else if (idx == 1) {
            res = R.mipmap.ic_marker_green_2;
        } else if (idx == 2) {
            res = R.mipmap.ic_marker_green_3;
        } else if (idx == 3) {
            res = R.mipmap.ic_marker_green_4;
        } else if (idx == 4) {
            res = R.mipmap.ic_marker_green_5;
        } else if (idx == 5) {
            res = R.mipmap.ic_marker_green_6;
        } else if (idx == 6) {
            res = R.mipmap.ic_marker_green_7;
        } else if (idx == 7) {
            res = R.mipmap.ic_marker_green_8;
        }
        return res;
    }


    // this inner class displays customized map info windows persistent for user navigation.
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View view;

        public CustomInfoWindowAdapter() {
            view = getActivity().getLayoutInflater().inflate(R.layout.info_window_map_history, null);
        }

        /**
         * Returning null from getInfoWindow keeps the default window frame, so the map asks
         * getInfoContents for the inside.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            // A new layout is built on every opening: the marker title in bold black, an empty
            // grey line and the address line.
            FragmentActivity context = getActivity();

            LinearLayout lay = new LinearLayout(context);
            lay.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(context);
            title.setTextColor(Color.BLACK);
            title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            title.setTypeface(null, Typeface.BOLD);
            title.setText(marker.getTitle());

            TextView snippets = new TextView(context);
            snippets.setTextColor(Color.GRAY);
            TextView history = new TextView(context);
            history.setGravity(Gravity.CENTER_HORIZONTAL);


            lay.addView(title);
            lay.addView(snippets);
            lay.addView(history);
            String historyStr = "";

            if (marker.getSnippet() != null && marker.getSnippet().equalsIgnoreCase("dir")) {
                // For "dir" markers the tag text is the event index from drawEventsOnMap, so the
                // address is that event's; the start marker's tag 0 also points to event 0.
                int idx = Integer.parseInt(marker.getTag().toString());

                historyStr = mEventHistoryList.get(idx).getAddress();
            } else if (marker.getSnippet() != null && marker.getSnippet().equalsIgnoreCase("park")) {
                // Park markers look up parkAddress by their tag's text; a missing key leaves
                // historyStr null.
                historyStr = parkAddress.get(marker.getTag().toString());
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.
                    WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.bottomMargin = 10;

            // An empty or missing address is drawn grey and plain, a found one black and bold.
            if (TextUtils.isEmpty(historyStr)) {
                history.setTextColor(Color.GRAY);
                history.setTypeface(null, Typeface.NORMAL);
            } else {
                history.setTextColor(Color.BLACK);
                history.setTypeface(null, Typeface.BOLD);
            }
            history.setText(historyStr);

            return lay;

        }
    }



}
