/*
 * When Firebase issues a new registration token, compares it with the FCM key kept in
 * UserLocalStore and clears that key if they differ. The new token itself is not stored here, and
 * a null token changes nothing.
 */
package com.brisalio.live.vehicletrack;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    UserLocalStore userLocalStore = null;

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        userLocalStore = new UserLocalStore(this);

        // Clear the stored key when the token has changed
        if (refreshedToken != null && !refreshedToken.equals(userLocalStore.getFcmKey())) {
            userLocalStore.setFcmKey(null);

        }
    }
}
