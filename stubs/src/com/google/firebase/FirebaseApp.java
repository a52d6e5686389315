// Stand-in for Firebase's FirebaseApp: the default app of this process, holding its application context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /**
     * Makes the default app, or returns the one already made for this application. A test host
     * starts a new Application for each test, so a new application gets a new default app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context appContext = context.getApplicationContext();
        if (sDefault == null || sDefault.mContext != appContext) {
            sDefault = new FirebaseApp(appContext);
        }
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
