/*
 * Hosts a preference screen built from R.xml.preference. onCreate adds SettingsFragment into the
 * content area only on a fresh start, and onPostCreate walks up from the preference list view to
 * its enclosing LinearLayout.
 */
package com.brisalio.live.vehicletrack;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // A recreated activity gets its fragment back from the saved state, so it is added only
        // on a fresh start.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            SettingsFragment settingsFragment = new SettingsFragment();
            // The tag lets the same fragment be found later with findFragmentByTag.
            fragmentTransaction.add(android.R.id.content, settingsFragment, "SETTING_FRAGMENT");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        LinearLayout root;
        // The list sits two levels below that layout on Android M and newer and three levels below
        // on older versions. The cast expects that ancestor to be a LinearLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent();
        } else {
            root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        private SharedPreferences sharedPreferences;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // These are the default shared preferences, the store that the preference screen from
            // the resource reads and writes.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
            addPreferencesFromResource(R.xml.preference);
        }
    }
}
