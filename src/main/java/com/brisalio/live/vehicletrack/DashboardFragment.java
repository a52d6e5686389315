/*
 * Shows six vehicle-status counts from UserLocalStore on cards, and tapping a card opens
 * VehicleSummaryFragment on that card's tab if its count is above zero. Fresh counts come from
 * ServerRequests.fetchDeviceDataInBackground. A successful fetch stores the hit time in Unix
 * seconds, and updateLastRefresh then redraws the counts and the action-bar subtitle from the
 * store. The floating button in HomeActivity asks for a fetch only when more than 60 seconds have
 * passed since the stored hit time. onViewCreated runs before onActivityCreated and sets
 * mainActivity and userLocalStore, which the button handler then relies on. When no FCM key is
 * stored, the device token is registered and a refresh is requested.
 */
package com.brisalio.live.vehicletrack;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

public class DashboardFragment extends Fragment {
    private static final String TAG = "Dashboard";
    /**
     * The host cast to HomeActivity; the floating button, action bar and support fragment manager
     * are all reached through it.
     */
    private HomeActivity mainActivity;
    /**
     * Copy of the stored FCM key; fcmRegistration only sends a token when this comes back null.
     */
    String fcmKey = null;
    UserLocalStore userLocalStore = null;

    /**
     * The six count labels, written only by updateLastRefresh.
     */
    TextView tvAllVehicles, tvMoving, tvIdle, tvNogps, tvWaiting, tvOffline;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Vehicle Summary");
        setHasOptionsMenu(true);
        // Both references are set here, before any listener, refresh or registration below uses
        // them.
        mainActivity = (HomeActivity) getActivity();
        userLocalStore = new UserLocalStore(mainActivity);

        // A password change flagged in the store wipes the stored data, shows a message, opens
        // LoginActivity and finishes the host activity.
        if (userLocalStore.getPasswordChangeStatus()) {
            userLocalStore.clearData();
            Toast.makeText(getContext(), getResources().getString(R.string.error_message_password_change), Toast.LENGTH_LONG).show();
            startActivity(new Intent(getContext(), LoginActivity.class));
            mainActivity.finish();
        }
        CardView cardAllVehicles = (CardView) view.findViewById(R.id.card_all_vehicles);
        CardView cardMoving = (CardView) view.findViewById(R.id.card_moving);
        CardView cardIdle = (CardView) view.findViewById(R.id.card_idle);
        CardView cardWaiting = (CardView) view.findViewById(R.id.card_waiting);
        CardView cardNoGps = (CardView) view.findViewById(R.id.card_nogps);
        CardView cardOffline = (CardView) view.findViewById(R.id.card_offline);

        //TextViews
        tvAllVehicles = (TextView) view.findViewById(R.id.tvAllVehicles);

        tvMoving = (TextView) view.findViewById(R.id.tvMoving);
        tvIdle = (TextView) view.findViewById(R.id.tvIdle);
        tvNogps = (TextView) view.findViewById(R.id.tvNoGPS);

        tvWaiting = (TextView) view.findViewById(R.id.tvWaiting);
        tvOffline = (TextView) view.findViewById(R.id.tvOffline);
        // Must come after all six labels are found, since it writes text into each of them.
        updateLastRefresh();

        // Firebase is set up before fcmRegistration asks FirebaseInstanceId for a token.
        FirebaseApp.initializeApp(mainActivity);
        if (userLocalStore != null) {
            fcmRegistration();
        }
        mayRequestPhoneCallPermissions();
        // Each card passes a tab index in the "position" argument: 0 all, 1 moving, 2 idle, 3
        // waiting, 4 no GPS, 5 offline. The replace has no back-stack entry, so Back does not
        // return through it. If the matching stored count is zero, a "No Vehicles" toast is shown
        // instead.
        cardAllVehicles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userLocalStore.getTotalVehicleCount() > 0) {
                    Fragment fragment = new VehicleSummaryFragment();
                    Bundle args = new Bundle();
                    args.putInt("position", 0);
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(mainActivity, "No Vehicles", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cardMoving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same navigation with tab index 1, gated on the moving count.
                if (userLocalStore.getMovingVehicleCount() > 0) {
                    Fragment fragment = new VehicleSummaryFragment();
                    Bundle args = new Bundle();
                    args.putInt("position", 1);
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(mainActivity, "No Vehicles", Toast.LENGTH_SHORT).show();
                }

            }
        });
        cardIdle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same navigation with tab index 2, gated on the idle count.
                if (userLocalStore.getIdleVehicleCount() > 0) {
                    Fragment fragment = new VehicleSummaryFragment();
                    Bundle args = new Bundle();
                    args.putInt("position", 2);
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(mainActivity, "No Vehicles", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cardWaiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same navigation with tab index 3, gated on the waiting count.
                if (userLocalStore.getWaitingVehicleCount() > 0) {
                    Fragment fragment = new VehicleSummaryFragment();
                    Bundle args = new Bundle();
                    args.putInt("position", 3);
                    fragment.setArguments(args);

                    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(mainActivity, "No Vehicles", Toast.LENGTH_SHORT).show();
                }

            }
        });
        cardNoGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same navigation with tab index 4, gated on the no-GPS count.
                if (userLocalStore.getNoGpsVehicleCount() > 0) {
                    Fragment fragment = new VehicleSummaryFragment();
                    Bundle args = new Bundle();
                    args.putInt("position", 4);
                    fragment.setArguments(args);

                    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(mainActivity, "No Vehicles", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cardOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same navigation with tab index 5, gated on the inactive (offline) count.
                if (userLocalStore.getInActiveVehicleCount() > 0) {
                    Fragment fragment = new VehicleSummaryFragment();
                    Bundle args = new Bundle();
                    args.putInt("position", 5);
                    fragment.setArguments(args);

                    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                } else {
                    Toast.makeText(mainActivity, "No Vehicles", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this fragment instance across a configuration change of the host rather than
        // creating a new one.
        setRetainInstance(true);
        // The button's listener is replaced here, so while this fragment is shown the button
        // refreshes the dashboard.
        mainActivity.fab.show();
        mainActivity.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rotation runs until one of the three branches below cancels it.
                final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
                mainActivity.fab.startAnimation(animation);

                long nowTime = System.currentTimeMillis();
                long lastApiHitTime = userLocalStore.getLastApiHitTime();
                // The stored time is in seconds, so milliseconds are divided by 1000. For example,
                // stored 1000 and now 1050000 ms gives 1050 − 1000 = 50, so there is no fetch; at
                // 1061000 ms the difference is 61 and a fetch starts.
                long timeDiff = (nowTime / 1000) - lastApiHitTime;
                if (timeDiff > 60) {
                    if (isNetworkConnectionAvailable()) {
                        ServerRequests serverRequests = new ServerRequests(mainActivity);
                        serverRequests.fetchDeviceDataInBackground(new GetDeviceDataCallBack() {
                            @Override
                            public void done(int returnCode) {
                                // Only a successful fetch (returnCode 1) stamps the hit time; the
                                // counts are redrawn however the fetch ended.
                                animation.cancel();
                                if (returnCode == Constants.API_SUCCESS) {
                                    userLocalStore.setLastApiHitTime(System.currentTimeMillis() / 1000);
                                }
                                updateLastRefresh();

                            }
                        });
                    } else {
                        // With no connection, the spin stops and a toast is shown; the stored
                        // counts stay as they were.
                        animation.cancel();
                        Toast.makeText(mainActivity, "No internet connection!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Inside the 60-second window no request is made, and only the relative time
                    // in the subtitle is recomputed.
                    animation.cancel();
                    updateSubTitle();
                }
            }
        });
    }

    /**
     * Reads all six counts from the store and writes each one as text.
     */
    private void updateLastRefresh() {
        int totalVehicleCount = userLocalStore.getTotalVehicleCount();
        int movingVehicleCount = userLocalStore.getMovingVehicleCount();
        int idleVehicleCount = userLocalStore.getIdleVehicleCount();
        int waitingVehicleCount = userLocalStore.getWaitingVehicleCount();
        int nogpsVehicleCount = userLocalStore.getNoGpsVehicleCount();
        int inActiveVehicleCount = userLocalStore.getInActiveVehicleCount();
        // Adding "" turns the int into a String; setText(int) would treat the number as a string
        // resource id instead.
        tvAllVehicles.setText(totalVehicleCount + "");
        tvMoving.setText(movingVehicleCount + "");
        tvIdle.setText(idleVehicleCount + "");
        tvNogps.setText(nogpsVehicleCount + "");
        tvWaiting.setText(waitingVehicleCount + "");
        tvOffline.setText(inActiveVehicleCount + "");
        updateSubTitle();

    }

    private void fcmRegistration() {
        // Runs only for a logged-in user.
        if (userLocalStore == null || userLocalStore.getLoggedInUser() == null) {
            return;
        }
        fcmKey = userLocalStore.getFcmKey();
        // A stored key means the token was already handled, so neither registration nor the
        // refresh below runs.
        if (fcmKey == null) {
            // The device id and name are written only while no id is stored, so later calls keep
            // the first values.
            if (userLocalStore.getDeviceImei().isEmpty()) {
                String imei = Settings.System.getString(mainActivity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                userLocalStore.setDeviceImei(imei);
                userLocalStore.setDeviceDetails(getDeviceName());
            }
            String token = FirebaseInstanceId.getInstance().getToken();
            // A missing or empty token skips the server call, but the refresh below still runs.
            if (token != null && !token.isEmpty()) {
                ServerRequests serverRequest = new ServerRequests(mainActivity);
                serverRequest.fcmRegisterInBackground(token, new ApiCallBack() {
                    @Override
                    public void done(int result) {

                            // Shows whatever message the request left in the store, then clears it
                            // so the same text is not shown again.
                            Toast.makeText(mainActivity, userLocalStore.getLastApiMessage(), Toast.LENGTH_LONG).show();
                            userLocalStore.setLastApiMessage("");
                    }
                });
            }
            // Requested whether or not a token was sent, so a first-time dashboard loads its
            // counts.
            callDashboardRefresh();
        }
    }


    /**
     * If the model already starts with the manufacturer, only the capitalized model is returned;
     * otherwise manufacturer, model, brand and release are joined by spaces. For example,
     * manufacturer "maker", model "M1", brand "b", release "9" gives "Maker M1 b 9", while model
     * "maker M1" gives "Maker M1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String version = Build.VERSION.RELEASE;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model + " " + brand + " " + version;
        }
    }

    private String capitalize(String s) {
        // Null or empty input gives "".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character is upper-cased; the rest is kept as it is.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Without a connection this only toasts. A successful fetch stamps the hit time in seconds; any
     * finished fetch redraws.
     */
    public void callDashboardRefresh() {
        // Unlike the floating-button path, no 60-second check is applied here.
        if (isNetworkConnectionAvailable()) {
            ServerRequests serverRequests = new ServerRequests(mainActivity);
            serverRequests.fetchDeviceDataInBackground(new GetDeviceDataCallBack() {
                @Override
                public void done(int returnCode) {
                    if (returnCode == Constants.API_SUCCESS) {
                        userLocalStore.setLastApiHitTime(System.currentTimeMillis() / 1000);
                    }
                    updateLastRefresh();
                }
            });
        } else {
            Toast.makeText(mainActivity, "No internet connection!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both permissions are asked for in one request, because an activity runs only one permission
     * request at a time. Results reach the activity under the call request code below.
     */
    private void mayRequestPhoneCallPermissions() {
        // Runtime permission prompts exist only from API 23 (M); below that, permissions are
        // granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{"android.permission.CALL_PHONE", "android.permission.SEND_SMS"};
            ActivityCompat.requestPermissions(mainActivity, permissions, REQUEST_PHONE_CALL);
        }
    }

    /**
     * Request code the host activity receives with the permission results.
     */
    private static final int REQUEST_PHONE_CALL = 1;
    private static final int REQUEST_SEND_SMS = 3;


    private boolean isNetworkConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns false when there is no active network at all, for example with every radio off.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void updateSubTitle() {
        String lastUpdateTime = "";
        long lastApiHitTime = userLocalStore.getLastApiHitTime();
        // A hit time of zero or less means no successful fetch has been stored, so the subtitle is
        // set to empty.
        if (lastApiHitTime > 0) {
            lastUpdateTime = Utils.lastCheckInTime(userLocalStore.getLastApiHitTime(), 0);
        }
        ActionBar actionBar = mainActivity.getSupportActionBar();
        // Hosts without an action bar simply get no subtitle.
        if (actionBar != null)
            actionBar.setSubtitle(lastUpdateTime);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated through the host activity's inflater rather than the one passed in.
        mainActivity.getMenuInflater().inflate(R.menu.dashboard_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Notifications replace the content with a back-stack entry under TAG, so Back returns to
        // the dashboard; any other item goes to the default handling.
        if (id == R.id.action_notifications) {
            Fragment fragment = new NotificationFragment();
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.addToBackStack(TAG);
            ft.commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
