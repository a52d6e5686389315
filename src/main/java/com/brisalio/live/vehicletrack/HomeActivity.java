/*
 * Hosts the navigation drawer and the content frame that every screen fragment is shown in.
 * onCreate sets up the toolbar and drawer, shows the start fragment chosen in UserLocalStore, and
 * sets the last-update subtitle. It also fills the drawer header with brand name, email and a logo
 * loaded by Glide after its caches are cleared. A drawer selection either replaces the content
 * fragment on the back stack or runs an action: open settings, show the password-reset dialog or
 * log out. GroupTrackingFragment hides the package-visible fab.
 */
package com.brisalio.live.vehicletrack;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "Home";
    /**
     * Package-visible so hosted fragments can hide it.
     */
    FloatingActionButton fab;
    UserLocalStore userLocalStore = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        userLocalStore = new UserLocalStore(this);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Load Default fragment, its configurable from app preferences
        launchDefaultFragment();
        // Set SubTitle : Last updated date & time
        updateSubTitle();

        /* Header layout Fields
        *  Logo, Brand Name & Email
        *  Accroding to user type Dealer/User logo load from server
        * */
        View headerView = navigationView.getHeaderView(0);
        LinearLayout navbarHeader = (LinearLayout) headerView.findViewById(R.id.navbar_header);
        // The two-argument getColor needs API 23, so older devices keep the layout's own header
        // background.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            navbarHeader.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark, null));
        }

        clearGlideCaches();

        TextView brandName = (TextView) headerView.findViewById(R.id.brandName);
        ImageView brandImage = (ImageView) headerView.findViewById(R.id.brandImage);
        TextView loginEmail = (TextView) headerView.findViewById(R.id.loginEmail);
        brandName.setText(userLocalStore.getLoggedInUser().getBrandName());
        loginEmail.setText(userLocalStore.getLoggedInUser().getEmail());
        String img_url = "";

        // fitCenter scales the logo to fit inside a request of 400 by 210 pixels.
        RequestOptions requestOptions = new RequestOptions()
                .fitCenter()
                .override(400, 210); // resizing

        // Admins and super admins get the logo stored under their own id, and other users the one
        // under their manager's id. With id 42, the URL is LOGO_URL followed by "42.png".
        if(userLocalStore.getLoggedInUser().isAdmin == 1 || userLocalStore.getLoggedInUser().isSuperAdmin == 1) {
            img_url = Constants.LOGO_URL+userLocalStore.getLoggedInUser().getId()+".png";
            Glide.with(this).load(img_url).apply(requestOptions).into(brandImage);
        } else {
            img_url = Constants.LOGO_URL+userLocalStore.getLoggedInUser().getManagerId()+".png";
            Glide.with(this).load(img_url).apply(requestOptions).into(brandImage);
        }

    }

    /**
     * Maps stored start pages 0 to 4 to summary, dashboard, live tracking, daily report and
     * tracking URL; any other value gives the dashboard. The replace is not added to the back
     * stack, so back from the start screen leaves the activity.
     */
    private void launchDefaultFragment() {
        Fragment fragment = null;
        int page = userLocalStore.getStartPage();
        switch(page) {
            case 0: {
                fragment = new VehicleSummaryFragment();
                break;
            }
            case 1: {
                fragment = new DashboardFragment();
                break;
            }
            case 2: {
                fragment = new LiveTrackingFragment();
                break;
            }
            case 3: {
                fragment = new DailyReportFragment();
                break;
            }
            case 4: {
                fragment = new TrackingUrlFragment();
                break;
            }
            default: {
                fragment = new DashboardFragment();
                break;
            }
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager
                    .beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first; only with the drawer closed does the default
        // handling pop fragments or finish.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Submit returns false so the SearchView's default submit handling runs; each text change is
     * consumed with no filtering.
     */
    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return true;
            }
        });
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Fragment fragment = null;

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_dashboard) {
            // Handle the Dashboard action
            fragment = new DashboardFragment();
        } else if (id == R.id.nav_live_track) {
            fragment = new LiveTrackingFragment();
        } else if (id == R.id.nav_grouplive_track) {
            fragment = new GroupTrackingFragment();
        } else if (id == R.id.nav_vehicle_status) {
            fragment = new VehicleSummaryFragment();
        } else if (id == R.id.nav_alerts) {
            fragment = new NotificationFragment();
        } else if (id == R.id.nav_distance_summary) {
            fragment = new DailyReportFragment();
        } else if (id == R.id.nav_manage) {
            fragment = null;
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_url_tracking) {
            fragment = new TrackingUrlFragment();
        } else if (id == R.id.nav_password_reset) {
            fragment = null;
            showPasswordReset();
            return true;
        } else if (id == R.id.nav_version) {
            fragment = new AppVersionFragment();
        } else if (id == R.id.nav_map_history) {
            fragment = new HistoryTrackingFragment();
        } else if (id == R.id.nav_logout) {
            // Invoke user logout
            User user = new User(userLocalStore.getLoggedInUser().email, userLocalStore.getLoggedInUser().password, 1);
            ServerRequests serverRequests = new ServerRequests(this);
            serverRequests.fetchUserDataInBackground(user, new GetUserCallback() {
                @Override
                public void done(User returnedUser) {
                    Toast.makeText(HomeActivity.this, "User has been logged out successfully!", Toast.LENGTH_SHORT).show();
                    userLocalStore.clearData();
                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            return true;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager
                    .beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.addToBackStack("Home");
            ft.commit();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The stored time is in seconds; a value of 0 or below leaves the subtitle empty, so it stays
     * blank until a successful fetch is recorded.
     */
    public void updateSubTitle() {
        String subTitle = "";
        if(userLocalStore.getLastApiHitTime() > 0) {
            subTitle = "Updated " + Utils.getDateTime(userLocalStore.getLastApiHitTime());
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) actionBar.setSubtitle(subTitle);

    }

    /**
     * The memory clear is queued on a Handler of the main thread, so even with a 0 ms delay it
     * runs after the current work, such as onCreate, has finished. The disk clear runs on
     * AsyncTask's background executor and may finish at any later time.
     */
    public void clearGlideCaches(){
        // This method must be called on the main thread.
        Handler h =  new Handler();

        long delayInMilliseconds = 0;
        h.postDelayed(new Runnable() {
            public void run() {
                Glide.get(HomeActivity.this).clearMemory();
            }
        }, delayInMilliseconds);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // This method must be called on a background thread.
                Glide.get(HomeActivity.this).clearDiskCache();
            }
        });
    }

    /**
     * Validation runs in order: empty password, empty confirmation, then mismatch. The first
     * failure shows a toast and sends nothing. For example, "abc" and "abd" pass both emptiness
     * checks and stop at the mismatch toast. Only a matching pair reaches
     * updatePasswordInBackground.
     */
    private void showPasswordReset() {
        View view = LayoutInflater.from(this).inflate(R.layout.password_reset_dailog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.password_reset);
        builder.setView(view);

        final EditText password = (EditText) view.findViewById(R.id.et_new_password);
        final EditText passwordConfirm = (EditText) view.findViewById(R.id.et_new_password_confirm);

        builder.setCancelable(false).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(password != null && passwordConfirm != null) {
                    if(password.getText().toString().isEmpty()) {
                        Toast.makeText(HomeActivity.this, "Enter Password", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(passwordConfirm.getText().toString().isEmpty()) {
                        Toast.makeText(HomeActivity.this, "Enter Confirm Password", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!password.getText().toString().equals(passwordConfirm.getText().toString())) {
                        Toast.makeText(HomeActivity.this, "Password and Confirm Password does not match!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    final UserLocalStore userLocalStore = new UserLocalStore(HomeActivity.this);

                    ServerRequests serverRequests = new ServerRequests(HomeActivity.this);
                    serverRequests.updatePasswordInBackground(password.getText().toString(), new ApiCallBack() {
                        @Override
                        public void done(int returnCode) {
                            // Success and failure both toast the store's last API message, so that
                            // message's text is all that tells the user which happened.
                            if(returnCode == Constants.API_SUCCESS) {
                                Toast.makeText(HomeActivity.this, userLocalStore.getLastApiMessage(), Toast.LENGTH_LONG).show();

                            } else {
                                Toast.makeText(HomeActivity.this, userLocalStore.getLastApiMessage(), Toast.LENGTH_LONG).show();

                            }
                        }
                    });
                } else {
                    Toast.makeText(HomeActivity.this, "Enter Password", Toast.LENGTH_LONG).show();
                }

            }
        })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without any request; with setCancelable(false),
                        // back presses and outside taps do not close it.
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
