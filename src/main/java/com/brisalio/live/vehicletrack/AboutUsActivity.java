/*
 * Activity that only shows the activity_about_us layout, set in onCreate after the base class
 * setup; it keeps no state.
 */
package com.brisalio.live.vehicletrack;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AboutUsActivity extends AppCompatActivity {


    public AboutUsActivity() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }
}
