/*
 * Lists the logged-in user's stored notifications: onCreateView only inflates the layout,
 * onViewCreated reads the user, copies each row of the DatabaseHelper cursor into a two-key map
 * and binds the maps to a SimpleAdapter, and onActivityCreated then hides HomeActivity's fab.
 * onActivityCreated relies on onViewCreated, which the fragment lifecycle runs first, having
 * already set mainActivity.
 */
package com.brisalio.live.vehicletrack;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Inbox of the push messages received for the logged-in user, newest first, as
 * MyFirebaseMessagingService stored them in DatabaseHelper's notifications table. Each row shows
 * the message and the time it arrived.
 */
public class NotificationFragment extends Fragment {

    /**
     * Assigned in onViewCreated and read again in onActivityCreated; the lifecycle order keeps it
     * non-null there.
     */
    private HomeActivity mainActivity;
    UserLocalStore userLocalStore = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Notifications");
        mainActivity = (HomeActivity) getActivity();
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            // Clears the action bar subtitle so only the "Notifications" title shows.
            actionBar.setSubtitle("");
        }
        userLocalStore = new UserLocalStore(mainActivity);

        ListView listView = (ListView) view.findViewById(R.id.list_notifications);
        // Shown by the ListView itself while it has no rows.
        listView.setEmptyView(view.findViewById(R.id.txt_no_notifications));

        ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // With no stored user, nothing is queried and the list stays empty, so the empty view
        // appears.
        User user = userLocalStore.getLoggedInUser();
        if (user != null) {
            DatabaseHelper db = new DatabaseHelper(mainActivity);
            // Rows come newest first; created_at is in seconds.
            Cursor cursor = db.getAllNotifications(user.getId() + "");
            // The cursor starts before its first row, so this loop visits each row once; an empty
            // cursor skips it.
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<String, String>();
                // The keys match the adapter's from array: "message" fills text1 and "time" fills
                // text2.
                row.put("message", cursor.getString(cursor.getColumnIndexOrThrow("message")));
                row.put("time", Utils.getDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))));
                rows.add(row);
            }
            // Both are closed once the rows are copied, so the adapter holds only plain maps.
            cursor.close();
            db.close();
        }
        listView.setAdapter(new SimpleAdapter(mainActivity, rows, android.R.layout.simple_list_item_2,
                new String[]{"message", "time"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the floating button HomeActivity owns while this list is shown.
        mainActivity.fab.hide();
    }
}
