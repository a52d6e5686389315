// Stand-in for Firebase's FirebaseInstanceIdService: a plain Android service whose onTokenRefresh() the host calls after rotating the token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase initializes the default app in every process; a service may start before any
        // screen has done it.
        FirebaseApp.initializeApp(this);
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
