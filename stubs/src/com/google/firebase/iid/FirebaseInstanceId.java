// Stand-in for Firebase's FirebaseInstanceId: the token is made on the device and kept in SharedPreferences until rotated.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "com.google.firebase.iid.FirebaseInstanceId";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences mPrefs;

    private FirebaseInstanceId(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The instance of the default FirebaseApp, which must have been initialized. */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    /** The kept token; the first call makes one. */
    public synchronized String getToken() {
        String token = mPrefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = rotateToken();
        }
        return token;
    }

    /**
     * Host side: replaces the token with a new one and returns it. Like Firebase, the host then
     * tells the app by calling its FirebaseInstanceIdService's onTokenRefresh().
     */
    public synchronized String rotateToken() {
        String token = UUID.randomUUID().toString();
        mPrefs.edit().putString(KEY_TOKEN, token).commit();
        return token;
    }
}
