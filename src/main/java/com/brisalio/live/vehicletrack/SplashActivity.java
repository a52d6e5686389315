/*
 * Shows the brand name, description and logo of the stored user, then routes to the next screen. A
 * logged-in user with a network connection triggers a background device fetch, whose callback
 * records the hit time and opens HomeActivity. Without a network a toast is shown and the splash
 * stays open. A user who is not logged in is sent to LoginActivity. Glide's memory and disk caches
 * are cleared at the start.
 */
package com.brisalio.live.vehicletrack;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SPLASH";
    private ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        final UserLocalStore userLocalStore = new UserLocalStore(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        TextView tvCompanyName = (TextView) findViewById(R.id.company_name);
        TextView tvCompanySubTitle = (TextView) findViewById(R.id.company_subtitle);
        ImageView imgLogo = findViewById(R.id.brandImage);

        clearGlideCaches();

        //Loading YOUR COMPANY LOGO IMAGE AND NAME
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .override(300, 300);

        // Name, description and logo are set only when a stored user exists.
        if(userLocalStore.getLoggedInUser()!=null) {
            tvCompanyName.setText(userLocalStore.getLoggedInUser().getBrandName());
            tvCompanySubTitle.setText(userLocalStore.getLoggedInUser().getDescription());
            // Admins and super admins load the logo named by their own id, and other users load
            // their manager's; for example, a non-admin with manager id 7 loads LOGO_URL +
            // "7.png".
            if(userLocalStore.getLoggedInUser().isAdmin==1 || userLocalStore.getLoggedInUser().isSuperAdmin==1){
                Glide.with(this).load(Constants.LOGO_URL + userLocalStore.getLoggedInUser().getId() + ".png").apply(options).into(imgLogo);
            }else{
                Glide.with(this).load(Constants.LOGO_URL + userLocalStore.getLoggedInUser().getManagerId() + ".png").apply(options).into(imgLogo);
            }
        }

        if (userLocalStore.getUserLoggedIn()) {
            if (isNetworkConnectionAvailable()) {
                progressBar.setVisibility(View.VISIBLE);

                ServerRequests serverRequest = new ServerRequests(getApplicationContext());
                serverRequest.fetchDeviceDataInBackground(new GetDeviceDataCallBack() {
                    @Override
                    public void done(int hitStatus) {
                        Log.d(TAG, "DeviceApiRequest HitStatus:" + hitStatus);
                        // The callback does the same for any hitStatus, so HomeActivity opens even
                        // after a failed fetch. The hit time below is in whole seconds: dividing
                        // by 1000L truncates, so 5,250 ms becomes 5.
                        progressBar.setVisibility(View.GONE);

                        //set time of last api Hit in seconds
                        userLocalStore.setLastApiHitTime(System.currentTimeMillis() / 1000L);

                        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                        startActivity(intent);
                        // Finishing removes the splash, so back from HomeActivity does not return
                        // here.
                        finish();
                    }
                });
            } else {
                // The activity then stays on the splash screen.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(this ,"No internet connection!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        }
    }

    private boolean isNetworkConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network means no connection, and a network that exists but is not
        // connected also counts as none.
        return (info != null && info.isConnected());
    }

    /**
     * Glide requires clearMemory on the main thread and clearDiskCache off it, which is why one
     * call goes through a Handler post and the other through AsyncTask.
     */
    public void clearGlideCaches() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Glide.get(getApplicationContext()).clearMemory();
            }
        },0);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Glide.get(getApplicationContext()).clearDiskCache();
            }
        });
    }
}
