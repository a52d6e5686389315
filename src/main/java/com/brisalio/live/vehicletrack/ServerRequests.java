/*
 * Client for the vehicle-tracking backend: each request is sent with Volley, and the result comes
 * back through a callback interface. Apart from the static getQuery helper, every public method of
 * the outer class creates a new inner AsyncTask and executes it. Most tasks read the logged-in
 * user's email, password token and id from the shared UserLocalStore, build a GET URL or POST
 * form, and enqueue the request on AppController's queue, then return at once. The real outcome
 * arrives later in a Volley listener. That listener parses the JSON, writes results or messages
 * back into UserLocalStore, and calls done with Constants.API_SUCCESS or API_FAILED, so callers
 * should read stored data only after the callback fires.
 */
package com.brisalio.live.vehicletrack;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.brisalio.live.vehicletrack.models.Alert;
import com.brisalio.live.vehicletrack.models.DailyEvents;
import com.brisalio.live.vehicletrack.models.Device;
import com.brisalio.live.vehicletrack.models.TrackingUrl;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequests {
    /**
     * Log tag for the VolleyLog and Log calls in the error listeners and the FCM registration
     * task.
     */
    private static final String TAG = "ServerRequests";
    /**
     * Shared by the login and profile tasks of one instance. doInBackground sets it to a
     * placeholder, and the response listener overwrites it later with the parsed or error User.
     */
    User jsonReturnedUser = null;
    /**
     * Starts as true; only the two-argument constructor changes it.
     */
    boolean showProcessDialog = true;
    /**
     * Store for login state, credentials and cached API responses. Every inner task reads
     * credentials from it, and the listeners save results into it, so it is the channel between a
     * request and the screen that reads its data.
     */
    UserLocalStore userLocalStore = null;

    /**
     * Builds the store from the given Context and leaves showProcessDialog at its default of true.
     */
    public ServerRequests(Context context) {
        userLocalStore = new UserLocalStore(context);
    }
    /**
     * Same as the one-argument constructor, but also records the caller's dialog preference.
     */
    public ServerRequests(Context context, boolean showProcessDialog) {
        userLocalStore = new UserLocalStore(context);
        this.showProcessDialog = showProcessDialog;
    }

    /**
     * Starts a login (or logout) request. It returns before the network call completes, and the
     * outcome reaches the caller only through callback.done with a User.
     */
    public void fetchUserDataInBackground(User user, GetUserCallback callback) {

        // An AsyncTask instance can be executed once only, so every call builds a fresh task.
        new fetchUserDataAsyncTask(user, callback).execute();
    }

    /**
     * Login task. It picks the credentials, posts them as a form to the login API, and hands a
     * parsed User (or an error User) to the callback.
     */
    public class fetchUserDataAsyncTask extends AsyncTask<Void, Void, User> {
        /**
         * These three fields are set in doInBackground and read later by getParams when Volley
         * builds the POST body, so they must be filled before the request is enqueued.
         */
        String emailId = null;
        String password = null;
        int isLogout = 0;
        User user;
        GetUserCallback userCallback;

        public fetchUserDataAsyncTask(User user, GetUserCallback callback) {
            this.user = user;
            userCallback = callback;
        }

        /**
         * Only prepares and enqueues the request. The User it returns is a placeholder, not the
         * server's answer.
         */
        @Override
        protected User doInBackground(Void... params) {
            // When no user is logged in yet, the password typed into the passed User is sent. Once
            // logged in, the stored password token replaces it, so a repeat call or a logout can
            // pass a User with only the email filled.
            if (userLocalStore.getUserLoggedIn() == false) {
                emailId = user.email;
                password = user.password;
            } else {
                emailId = user.email;
                password = userLocalStore.getLoggedInUser().getPassword();
            }
            // A value of 1 makes getParams add the logout fields. Any other value is sent as a
            // plain login.
            isLogout = user.getIsLogout();

            String url = Constants.POST_LOGIN_API;

            // A POST with form parameters from getParams. The body is read as a raw string and
            // parsed here rather than by a JSON request class.
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String json_output) {
                    try {
                        JSONObject json_response = new JSONObject(json_output);
                        // optBoolean returns false when "error" is absent or not a boolean, so a
                        // body without that key follows the success path.
                        boolean error = json_response.optBoolean("error");

                        if (!error) {
                            Gson gson = new Gson();
                            // Gson maps the whole response object onto User by field name. Fields
                            // the server omits keep their defaults.
                            jsonReturnedUser = gson.fromJson(json_response.toString(), User.class);
                            jsonReturnedUser.setApiMessage("Login is Successfull");

                            // The callback runs before the JSON is saved and the sync time is
                            // recorded. A callback that immediately reads the stored user runs
                            // before saveJsonStringUser has been called for this response.
                            userCallback.done(jsonReturnedUser);
                            // The raw response JSON is stored, not the re-serialised User, so any
                            // extra keys the server returned are kept too.
                            userLocalStore.saveJsonStringUser(json_response.toString());
                            // Records in epoch milliseconds when the profile was last refreshed
                            // from the server.
                            userLocalStore.setLastProfileSyncTime(System.currentTimeMillis());
                        }

                        // Checked separately rather than with else. The two conditions are
                        // exclusive, so exactly one branch runs.
                        if (error) {
                            // getString throws JSONException if "message" is missing. That sends
                            // control to the catch below, and the caller gets the client
                            // read-error text instead.
                            String errorMessage = json_response.getString("message");
                            // Builds a placeholder User with empty email and password that carries
                            // the server's message for the caller to show.
                            jsonReturnedUser = new User("", "", true, errorMessage);
                            userCallback.done(jsonReturnedUser);
                        }

                    } catch (JSONException e) {
                        // Reached when the body is not valid JSON or an error response has no
                        // message. The callback still fires with a readable text.
                        jsonReturnedUser = new User("", "", true, "Client Request read error!");
                        userCallback.done(jsonReturnedUser);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Covers timeouts, connection failures and non-2xx HTTP statuses reported by
                    // Volley. The caller gets a User carrying a fixed server-error text.
                    jsonReturnedUser = new User("", "", true, "Login failed - Server Error!");
                    userCallback.done(jsonReturnedUser);
                }
            }) {

                // Volley calls this when it builds the request body, after doInBackground has
                // returned, so it reads the task fields set earlier.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    params.put("password", password);

                    // On logout the stored FCM key is sent as well; a null key becomes an empty
                    // string.
                    if (isLogout == 1) {
                        params.put("isLogout", "1");
                        params.put("fcmKey", userLocalStore.getFcmKey() == null ? "" : userLocalStore.getFcmKey());
                    }
                    return params;
                }
            };
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            // The returned User only echoes the input credentials. onPostExecute does nothing with
            // it beyond the superclass call, so callers must rely on the callback.
            jsonReturnedUser = new User(user.email, user.password, false, "");
            return jsonReturnedUser;
        }

        @Override
        protected void onPostExecute(User returnedUser) {
            super.onPostExecute(returnedUser);
        }

        /**
         * Returns the MD5 of s as lowercase hex, or an empty string if s is null or the MD5
         * algorithm is unavailable.
         */
        public String md5(String s) {
            if (s != null) {
                try {
                    // Create MD5 Hash
                    MessageDigest digest = MessageDigest
                            .getInstance("MD5");
                    // getBytes uses the platform's default charset, so non-ASCII input is hashed
                    // in that encoding.
                    digest.update(s.getBytes());
                    byte messageDigest[] = digest.digest();

                    // Create Hex String
                    BigInteger bi = new BigInteger(1, messageDigest);
                    // BigInteger drops leading zero digits. A digest starting with byte 0x0a
                    // prints as 31 hex characters, beginning with "a".
                    String hash = bi.toString(16);
                    // Left-pads with '0' up to 32 characters, so the 0x0a example becomes "0a…",
                    // the full 128-bit width.
                    while (hash.length() < 32) {
                        hash = "0" + hash;
                    }
                    return hash;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }
    }

    /**
     * Starts the fetch of all devices for the logged-in account. The result is written into
     * UserLocalStore and signalled through callback.done.
     */
    public void fetchDeviceDataInBackground(GetDeviceDataCallBack callback) {

        new fetchDeviceDataAsyncTask(callback).execute();
    }

    /**
     * Device-list task. It fetches every device of the account, stores the per-state vehicle
     * counts and the raw JSON array, and reports success or failure.
     */
    public class fetchDeviceDataAsyncTask extends AsyncTask<Void, Void, Void> {
        GetDeviceDataCallBack getDeviceDataCallBack;

        public fetchDeviceDataAsyncTask(GetDeviceDataCallBack callback) {
            getDeviceDataCallBack = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each call to getLoggedInUser reads the stored user again; all three values come from
            // the same stored record.
            int account_id = userLocalStore.getLoggedInUser().getId();
            String emailId = userLocalStore.getLoggedInUser().getEmail();
            String password = userLocalStore.getLoggedInUser().getPassword();

            // With an empty email or password the task returns without enqueueing anything, so the
            // callback is never called. Callers waiting on it get no answer.
            if (emailId.length() < 1 || password.length() < 1)
                return null;

            // Uri.encode escapes the email and password token for use in a query string. The
            // numeric account id needs no escaping.
            String url = Constants.GET_DEVICE_LOCATIONS_API + "?email=" + Uri.encode(emailId) + "&password_token=" + Uri.encode(password) + "&id=" + account_id;

            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray responseArray) {
                            // An empty array is reported as API_FAILED. A non-empty array is first
                            // checked for an error marker in its first element.
                            if (responseArray.length() > 0) {
                                if (responseArray.length() > 0) {
                                    JSONObject response = null;
                                    try {
                                        // An error response also arrives as an array; its first
                                        // object carries the "error" flag. A normal device object
                                        // without that key reads as false.
                                        response = responseArray.getJSONObject(0);
                                        boolean error = response.optBoolean("error");
                                        if (error) {
                                            // An error here sets the password-changed status in
                                            // the store before the failure is reported, so the UI
                                            // can react to it.
                                            userLocalStore.setPasswordChangeStatus(true);
                                            getDeviceDataCallBack.done(Constants.API_FAILED);
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        getDeviceDataCallBack.done(Constants.API_FAILED);
                                        return;
                                    }
                                    Gson gson = new Gson();
                                    Type listType = new TypeToken<List<Device>>() {}.getType();
                                    // The TypeToken keeps the generic element type at runtime, so
                                    // Gson builds a List of Device rather than a list of maps.
                                    List<Device> list = gson.fromJson(responseArray.toString(), listType);
                                    // The total is the array length, but the per-state counts are
                                    // read from the first device only. For example, three devices
                                    // whose first element has moving_count 2 give total 3 and
                                    // moving 2.
                                    userLocalStore.setTotalVehicleCount(list.size());

                                    userLocalStore.setMovingVehicleCount(list.get(0).getMoving_count());
                                    userLocalStore.setIdleVehicleCount(list.get(0).getIdle_count());
                                    userLocalStore.setNoGpsVehicleCount(list.get(0).getNogps_count());
                                    userLocalStore.setInActiveVehicleCount(list.get(0).getInactive_count());
                                    userLocalStore.setWaitingVehicleCount(list.get(0).getWaiting_count());
                                    // The raw array is saved for other screens to parse. It is
                                    // written before the success callback, so the callback can
                                    // read it at once.
                                    userLocalStore.saveJsonStringDevices(responseArray.toString());
                                    getDeviceDataCallBack.done(Constants.API_SUCCESS);
                                }
                            } else {
                                getDeviceDataCallBack.done(Constants.API_FAILED);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP failure clears the API-hit-required flag before reporting
                    // the failure.
                    userLocalStore.setIsApiHitRequired(false);
                    getDeviceDataCallBack.done(Constants.API_FAILED);
                }
            });
            AppController.getInstance().addToRequestQueue(req, "json_array_req");
            return null;
        }
    }

    /**
     * Starts a live-location fetch for one device. The callback receives a Device, or null on any
     * failure.
     */
    public void getVehicleData(String imei, DeviceObjCallBack callback) {
        new getVehicleDataAsyncTask(imei, callback).execute();
    }

    /**
     * Live-location task for a single device, identified by its imei.
     */
    public class getVehicleDataAsyncTask extends AsyncTask<Void, Void, Void> {
        String emailId = null;
        String password = null;
        int account_id;
        /**
         * Stays 0; nothing in this task changes it, so every request sends lastTimestamp=0.
         */
        long lastTimestamp = 0;
        String imei = null;
        DeviceObjCallBack deviceObjCallBack;

        public getVehicleDataAsyncTask(String primei, DeviceObjCallBack callback) {
            imei = primei;
            deviceObjCallBack = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // When a store exists but has no logged-in user, the task returns before enqueueing,
            // and the callback is not called.
            if (userLocalStore != null) {
                if (userLocalStore.getLoggedInUser() == null)
                    return null;
            }

            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();
            account_id = userLocalStore.getLoggedInUser().getId();

            // Only the email and password token pass through Uri.encode; the imei and the numbers
            // are appended as given.
            String url = Constants.GET_DEVICE_LIVE_LOCATION_API + "?email=" + Uri.encode(emailId) + "&password_token=" + Uri.encode(password) + "&account_id=" + account_id + "&imei=" + imei + "&lastTimestamp=" + lastTimestamp;

            // A JsonObjectRequest with a null body. Volley parses the response into a JSONObject
            // before the listener sees it.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // A missing "error" key reads as false, so a plain device object goes
                            // to the Gson branch.
                            boolean error = response.optBoolean("error");
                            if (error) {
                                // As in the device-list task, an error response flags a possible
                                // password change and the callback gets null.
                                userLocalStore.setPasswordChangeStatus(true);
                                deviceObjCallBack.done(null);
                                return;
                            }
                            Gson gson = new Gson();
                            // The whole response object is mapped onto Device by field name.
                            Device deviceResObj = gson.fromJson(response.toString(), Device.class);
                            deviceObjCallBack.done(deviceResObj);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    // Network and HTTP failures also give null, so every DeviceObjCallBack must
                    // treat null as "no data".
                    deviceObjCallBack.done(null);
                }
            }) {

            };
            AppController.getInstance().addToRequestQueue(req, "json_obj_req");
            return null;
        }
    }

    /**
     * Starts an event-history fetch for one device and a date range with an interval. The events
     * are stored as raw JSON, and only a status code reaches the callback.
     */
    public void fetchEventsInBackground(String imei, String startdate, String enddate, String interval, ApiCallBack apiCallBack) {
        new fetchEventsAsyncTask(imei, startdate, enddate, interval, apiCallBack).execute();
    }

    /**
     * Event-history task. The fields default to empty strings, but the constructor overwrites all
     * four with the given values, nulls included.
     */
    public class fetchEventsAsyncTask extends AsyncTask<Void, Void, Void> {
        String imei = "", startdate = "", interval = "", enddate = "";
        ApiCallBack apiCallBack;

        public fetchEventsAsyncTask(String primei, String prstartdate, String prenddate, String printerval, ApiCallBack prApiCallBack) {
            imei = primei;
            apiCallBack = prApiCallBack;
            startdate = prstartdate;
            enddate = prenddate;
            interval = printerval;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int account_id = userLocalStore.getLoggedInUser().getId();
            String emailId = userLocalStore.getLoggedInUser().getEmail();
            String password = userLocalStore.getLoggedInUser().getPassword();

            // An empty credential skips the request and leaves the callback uncalled.
            if (emailId.length() < 1 || password.length() < 1)
                return null;
            String url = Constants.GET_EVENT_HISTORY_API + "?";

            // The parameters are gathered in ContentValues so that getQuery can encode and join
            // them. account_id goes in as an Integer and is turned into text there.
            ContentValues params = new ContentValues();
            params.put("email", emailId);
            params.put("password_token", password);
            params.put("imei", imei);
            params.put("account_id", account_id);
            params.put("startdate", startdate);
            params.put("interval", interval);
            params.put("enddate", enddate);
            // The "?" added above plus the encoded pairs form the full GET URL.
            url = url + getQuery(params);

            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray responseArray) {
                            // An empty array is treated as success with no events; a non-empty
                            // array is checked for an error marker first.
                            if (responseArray.length() > 0) {
                                if (responseArray.length() > 0) {
                                    JSONObject response = null;
                                    try {
                                        response = responseArray.getJSONObject(0);
                                        boolean error = response.optBoolean("error");

                                        if (error) {
                                            // optString returns "" when "message" is absent, so
                                            // the stored last message may be empty on a failure.
                                            String errorMessage = response.optString("message");
                                            userLocalStore.setLastApiMessage(errorMessage);
                                            apiCallBack.done(Constants.API_FAILED);
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        apiCallBack.done(Constants.API_FAILED);
                                        return;
                                    }
                                    // Overwrites the previously stored event history with this
                                    // response.
                                    userLocalStore.saveJsonStringEventHistory(responseArray.toString());
                                    apiCallBack.done(Constants.API_SUCCESS);
                                }
                            } else {
                                // "No events" is a success: the stored history is reset to an
                                // empty string and a message is left for the UI. Readers of the
                                // store must handle "".
                                userLocalStore.setLastApiMessage("No Events found");
                                userLocalStore.saveJsonStringEventHistory("");
                                apiCallBack.done(Constants.API_SUCCESS);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Initial URL VollyLog API onErrorResponse: " + error.getMessage());
                    apiCallBack.done(Constants.API_FAILED);
                }
            });
            AppController.getInstance().addToRequestQueue(req, "json_array_req");
            return null;
        }
    }

    /**
     * Starts the fetch of one day's events for a device. The raw array is stored and a status code
     * goes to the callback.
     */
    public void fetchDailyEventsInBackground(String imei, String startdate, GetDailyEventsCallBack getDailyEventsCallBack) {
        new fetchDailyEventsAsyncTask(imei, startdate, getDailyEventsCallBack).execute();
    }

    /**
     * Daily-events task, keyed by imei and a start date.
     */
    public class fetchDailyEventsAsyncTask extends AsyncTask<Void, Void, Void> {
        String imei, startdate;
        GetDailyEventsCallBack getDailyEventsCallBack;

        public fetchDailyEventsAsyncTask(String primei, String prstartdate, GetDailyEventsCallBack prgetDailyEventsCallBack) {
            imei = primei;
            startdate = prstartdate;
            getDailyEventsCallBack = prgetDailyEventsCallBack;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int account_id = userLocalStore.getLoggedInUser().getId();
            String emailId = userLocalStore.getLoggedInUser().getEmail();
            String password = userLocalStore.getLoggedInUser().getPassword();
            // The URL prefix is built before the credential check, but nothing is sent when either
            // value is empty.
            String url = Constants.GET_DAILY_EVENTS_API + "?";
            if (emailId.length() < 1 || password.length() < 1)
                return null;
            ContentValues params = new ContentValues();
            params.put("email", emailId);
            params.put("password_token", password);
            params.put("imei", imei);
            params.put("account_id", account_id);
            params.put("startdate", startdate);
            url += getQuery(params);
            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray responseArray) {
                            if (responseArray.length() > 0) {
                                if (responseArray.length() > 0) {
                                    JSONObject response = null;
                                    try {
                                        response = responseArray.getJSONObject(0);

                                        boolean error = response.optBoolean("error");
                                        if (error) {
                                            getDailyEventsCallBack.done(Constants.API_FAILED);
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        getDailyEventsCallBack.done(Constants.API_FAILED);
                                        return;
                                    }
                                    Gson gson = new Gson();
                                    // The anonymous TypeToken subclass captures List of
                                    // DailyEvents so that Gson can build typed elements.
                                    Type listType = new TypeToken<List<DailyEvents>>() {
                                    }.getType();
                                    List<DailyEvents> list = gson.fromJson(responseArray.toString(), listType);
                                    // The raw array string, not the parsed list, is what is
                                    // persisted for later screens.
                                    userLocalStore.saveJsonStringDailyEvents(responseArray.toString());
                                    getDailyEventsCallBack.done(Constants.API_SUCCESS);
                                }
                            } else {
                                // On an empty array the earlier saved daily events are not
                                // cleared; only the message is set, and the result is reported as
                                // success.
                                userLocalStore.setLastApiMessage("No Daily Events found!");
                                getDailyEventsCallBack.done(Constants.API_SUCCESS);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Initial URL VollyLog API onErrorResponse: " + error.getMessage());
                    getDailyEventsCallBack.done(Constants.API_FAILED);
                }
            });
            AppController.getInstance().addToRequestQueue(req, "json_array_req");
            return null;
        }
    }


    /**
     * Starts the fetch of alert settings for a device. The raw array is stored on success.
     */
    public void fetchAlertsInBackground(String imei, GetAlertsCallBack getAlertsCallBack) {
        new fetchAlertsAsyncTask(imei, getAlertsCallBack).execute();
    }

    /**
     * Alert-list task, keyed by the device imei.
     */
    public class fetchAlertsAsyncTask extends AsyncTask<Void, Void, Void> {
        String imei = "";
        GetAlertsCallBack getAlertsCallBack;

        public fetchAlertsAsyncTask(String primei, GetAlertsCallBack prgetAlertsCallBack) {
            imei = primei;
            getAlertsCallBack = prgetAlertsCallBack;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int account_id = userLocalStore.getLoggedInUser().getId();
            String emailId = userLocalStore.getLoggedInUser().getEmail();
            String password = userLocalStore.getLoggedInUser().getPassword();

            if (emailId.length() < 1 || password.length() < 1)
                return null;

            // Only the email and password token pass through Uri.encode; the imei is appended
            // unchanged.
            String url = Constants.GET_ALERTS_API + "?email=" + Uri.encode(emailId) + "&password_token=" + Uri.encode(password) + "&imei=" + imei + "&account_id=" + account_id;

            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray responseArray) {
                            // Unlike the other list fetches, this has no else branch: an empty
                            // array stores nothing and calls no callback.
                            if (responseArray.length() > 0) {
                                if (responseArray.length() > 0) {
                                    JSONObject response = null;
                                    try {
                                        response = responseArray.getJSONObject(0);
                                        boolean error = response.optBoolean("error");
                                        if (error) {
                                            getAlertsCallBack.done(Constants.API_FAILED);
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        getAlertsCallBack.done(Constants.API_FAILED);
                                        return;
                                    }
                                    // Stores the full alert array, replacing what was saved
                                    // before, and then reports success.
                                    userLocalStore.saveJsonStringAlerts(responseArray.toString());
                                    getAlertsCallBack.done(Constants.API_SUCCESS);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Initial URL VollyLog API onErrorResponse: " + error.getMessage());
                    getAlertsCallBack.done(Constants.API_FAILED);
                }
            });
            AppController.getInstance().addToRequestQueue(req, "json_array_req");
            return null;
        }
    }

    /**
     * Toggles a single alert on or off on the server, using the alert's current isActive value.
     */
    public void enableDisableAlertInBackground(Alert alert, GetAlertsCallBack getAlertsCallBack) {
        new enableDisableAlertAsyncTask(alert, getAlertsCallBack).execute();
    }

    /**
     * Alert-toggle task. Its User result type is never filled; doInBackground returns null on both
     * paths.
     */
    public class enableDisableAlertAsyncTask extends AsyncTask<Void, Void, User> {
        /**
         * These fields are read by getParams after doInBackground returns, so they are assigned
         * first.
         */
        String emailId = null;
        String password = null;
        String message = "";
        Alert alert;
        GetAlertsCallBack getAlertsCallBack;

        public enableDisableAlertAsyncTask(Alert prAlert, GetAlertsCallBack prGetAlertsCallBack) {
            alert = prAlert;
            getAlertsCallBack = prGetAlertsCallBack;
        }

        @Override
        protected User doInBackground(Void... params) {
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();
            int account_id = userLocalStore.getLoggedInUser().getId();

            // An empty credential returns null without a request, and the callback is not called.
            if(emailId.length() < 1 || password.length() < 1 )
                return null;

            String url = Constants.POST_ENABLE_DISABLE_ALERT_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        // getString runs before the error check, so a response without "message"
                        // lands in the catch and reports API_FAILED even when error is false.
                        message = json_response.getString("message");
                        // The server's message is stored before the callback runs, so the callback
                        // can show it at once.
                        userLocalStore.setLastApiMessage(message);
                        if (!error) {
                            getAlertsCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            getAlertsCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        getAlertsCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    getAlertsCallBack.done(Constants.API_FAILED);
                }
            }) {

                // The alert fields are read only when Volley builds the body, so changes made to
                // the Alert object before then are sent.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    params.put("password_token", password);
                    params.put("account_id", String.valueOf(account_id));
                    params.put("imei", alert.getImei());
                    params.put("id", String.valueOf(alert.getId()));
                    // isActive is already a String on Alert and is sent as is.
                    params.put("isActive", alert.getIsActive());
                    params.put("shortName", alert.getShortName());
                    return params;
                }
            };
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }

    }

    /**
     * Updates only the WhatsApp delivery flag of an alert on the server.
     */
    public void enableDisableWhatsappInBackground(Alert alert, GetAlertsCallBack getAlertsCallBack) {
        new enableDisableWhatsappAlertAsyncTask(alert, getAlertsCallBack).execute();
    }

    /**
     * WhatsApp-toggle task. It posts the alert's id, imei and whatsapp value with the account
     * credentials.
     */
    public class enableDisableWhatsappAlertAsyncTask extends AsyncTask<Void, Void, User> {
        String emailId = null;
        String password = null;
        String message = "";
        Alert alert;
        GetAlertsCallBack getAlertsCallBack;

        public enableDisableWhatsappAlertAsyncTask(Alert prAlert, GetAlertsCallBack prgetAlertsCallBack) {
            alert = prAlert;
            getAlertsCallBack = prgetAlertsCallBack;
        }

        @Override
        protected User doInBackground(Void... params) {
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();
            int account_id = userLocalStore.getLoggedInUser().getId();

            if (emailId.length() < 1 || password.length() < 1)
                return null;


            String url = Constants.POST_ENABLE_DISABLE_WHATSAPP_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        // As in the other POST handlers, a missing "message" makes this throw and
                        // the result is API_FAILED.
                        message = json_response.getString("message");
                        userLocalStore.setLastApiMessage(message);

                        if (!error) {
                            getAlertsCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            getAlertsCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        getAlertsCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    getAlertsCallBack.done(Constants.API_FAILED);
                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    params.put("password_token", password);
                    params.put("account_id", String.valueOf(account_id));
                    params.put("imei", alert.getImei());
                    params.put("id", String.valueOf(alert.getId()));
                    // String.valueOf turns the flag into text, whatever its type on Alert.
                    params.put("whatsapp", String.valueOf(alert.getWhatsapp()));
                    params.put("shortName", alert.getShortName());
                    return params;
                }
            };
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }

    }

    /**
     * Saves every editable field of an alert: channels, recipients, time ranges, weekdays and
     * threshold value.
     */
    public void updateAlertInBackground(Alert alert, GetAlertsCallBack getAlertsCallBack) {
        new updateAlertAsyncTask(alert, getAlertsCallBack).execute();
    }

    /**
     * Full alert-save task. It posts the whole alert to the save-alert API.
     */
    public class updateAlertAsyncTask extends AsyncTask<Void, Void, User> {
        String emailId = null;
        String password = null;
        String message = "";
        Alert alert;
        GetAlertsCallBack getAlertsCallBack;

        public updateAlertAsyncTask(Alert prAlert, GetAlertsCallBack prGetAlertsCallBack) {
            alert = prAlert;
            getAlertsCallBack = prGetAlertsCallBack;
        }

        @Override
        protected User doInBackground(Void... params) {
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();
            int account_id = userLocalStore.getLoggedInUser().getId();

            // This is the only alert task that logs when it skips the request for empty
            // credentials; the callback is still not called.
            if (emailId.length() < 1 || password.length() < 1) {
                Log.d(TAG, "AccountId/Password empty!");
                return null;
            }

            String url = Constants.POST_SAVE_ALERT_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        message = json_response.getString("message");
                        userLocalStore.setLastApiMessage(message);

                        if (!error) {
                            getAlertsCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            getAlertsCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        getAlertsCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    getAlertsCallBack.done(Constants.API_FAILED);
                }
            }) {

                // The account email goes under "user_email" because "email" is used below for the
                // alert's email-notification flag.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_email", emailId);
                    params.put("password_token", password);
                    params.put("account_id", String.valueOf(account_id));
                    params.put("imei", alert.getImei());
                    params.put("id", String.valueOf(alert.getId()));
                    params.put("isActive", alert.getIsActive());
                    params.put("alertTitle", alert.getAlertTitle());
                    params.put("shortName", alert.getShortName());

                    // The mobiles and emails are sent as the strings held on Alert; this method
                    // does no splitting or checking.
                    params.put("notifyMobiles", alert.getNotifyMobiles());
                    params.put("notifyEmails", alert.getNotifyEmails());
                    params.put("timeRange1", alert.getTimeRange1());
                    params.put("timeRange2", alert.getTimeRange2());
                    params.put("sms", String.valueOf(alert.getSms()));
                    params.put("email", String.valueOf(alert.getEmail()));
                    params.put("push", String.valueOf(alert.getPush()));
                    params.put("call", String.valueOf(alert.getCall()));
                    params.put("whatsapp", String.valueOf(alert.getWhatsapp()));
                    // Each weekday flag is sent separately, as the text form of the value held on
                    // Alert.
                    params.put("mon", String.valueOf(alert.getMon()));
                    params.put("tue", String.valueOf(alert.getTue()));
                    params.put("wed", String.valueOf(alert.getWed()));
                    params.put("thu", String.valueOf(alert.getThu()));
                    params.put("fri", String.valueOf(alert.getFri()));
                    params.put("sat", String.valueOf(alert.getSat()));
                    params.put("sun", String.valueOf(alert.getSun()));
                    // The alert's threshold value, sent as text.
                    params.put("dataValue", String.valueOf(alert.getDataValue()));

                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }
    }

    //PN Registration API
    public void fcmRegisterInBackground(String fcmKey, ApiCallBack apiCallBack) {
        // Starts registration of the push-notification key for this account and device.
        new fmcRegisterAsyncTask(fcmKey, apiCallBack).execute();
    }

    /**
     * Push-registration task. On success it stores both the server's registration id and the new
     * key.
     */
    public class fmcRegisterAsyncTask extends AsyncTask<Void, Void, Void> {
        String emailId = null;
        String password = null;
        String message = "";
        ApiCallBack apiCallBack;
        String fcmKey = null;

        public fmcRegisterAsyncTask(String prfcmKey, ApiCallBack prApiCallBack) {
            apiCallBack = prApiCallBack;
            fcmKey = prfcmKey;
        }

        @Override
        protected Void doInBackground(Void... params) {
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();
            int account_id = userLocalStore.getLoggedInUser().getId();
            // The previously stored server id is sent with the new key; the id returned by this
            // request replaces it after a successful call.
            String fcm_server_id = userLocalStore.getServerFcmId();
            // This stored value is sent below as unique_phone_id.
            String imei = userLocalStore.getDeviceImei();
            String device_details = userLocalStore.getDeviceDetails();

            if (emailId.length() < 1 || password.length() < 1)
                return null;

            String url = Constants.POST_FCM_REGISTER_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        message = json_response.getString("message");
                        // This local variable hides the one read before the request. It defaults
                        // to "" when the response has no fcm_server_id.
                        String fcm_server_id = json_response.optString("fcm_server_id", "");
                        Log.d(TAG, "fcm_server_id:" + fcm_server_id);
                        userLocalStore.setLastApiMessage(message);

                        if (!error) {
                            // Both values are stored only when error is false, so after a failure
                            // the previously stored key and id stay as they were.
                            userLocalStore.setServerFcmId(fcm_server_id);
                            userLocalStore.setFcmKey(fcmKey);
                            apiCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            apiCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        apiCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    apiCallBack.done(Constants.API_FAILED);
                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    params.put("password_token", password);
                    params.put("account_id", String.valueOf(account_id));
                    params.put("fcmKey", fcmKey);
                    params.put("phone_type", "1");
                    // The device identifier comes from the store, not from the imei of a tracked
                    // vehicle.
                    params.put("unique_phone_id", imei);
                    params.put("device_details", device_details);
                    params.put("fcm_server_id", fcm_server_id);
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }
    }

    /**
     * Changes the account's display name on the server. The server's message is left in the store
     * for the UI.
     */
    public void updateNameInBackground(String displayName, ApiCallBack apiCallBack) {
        new updateNameAsyncTask(displayName, apiCallBack).execute();
    }

    /**
     * Display-name task. It posts the new name with the account credentials.
     */
    public class updateNameAsyncTask extends AsyncTask<Void, Void, Void> {
        String displayName;
        String emailId = null;
        String password = null;
        String message = "";
        ApiCallBack apiCallBack;

        public updateNameAsyncTask(String prdisplayName, ApiCallBack prApiCallBack) {
            apiCallBack = prApiCallBack;
            displayName = prdisplayName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();
            int account_id = userLocalStore.getLoggedInUser().getId();

            if (emailId.length() < 1 || password.length() < 1)
                return null;

            String url = Constants.POST_UPDATE_DISPLAY_NAME_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        // A missing "message" throws here and the result becomes API_FAILED.
                        message = json_response.getString("message");
                        userLocalStore.setLastApiMessage(message);

                        if (!error) {
                            apiCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            apiCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        apiCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    apiCallBack.done(Constants.API_FAILED);
                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    params.put("password_token", password);
                    params.put("account_id", String.valueOf(account_id));
                    params.put("displayName", displayName);
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }
    }

    /**
     * Renames one tracked vehicle, identified by its imei.
     */
    public void updateVehicleNameInBackground(String imei, String vehicleName, ApiCallBack apiCallBack) {
        new updateVehicleNameAsyncTask(imei, vehicleName, apiCallBack).execute();
    }

    /**
     * Vehicle-rename task. It posts the imei and the new name.
     */
    public class updateVehicleNameAsyncTask extends AsyncTask<Void, Void, Void> {
        String vehicleName, imei;
        String emailId = null;
        String password = null;
        String message = "";
        ApiCallBack apiCallBack;

        public updateVehicleNameAsyncTask(String primei, String prvehicleName, ApiCallBack prApiCallBack) {
            apiCallBack = prApiCallBack;
            vehicleName = prvehicleName;
            imei = primei;
        }

        @Override
        protected Void doInBackground(Void... params) {
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();
            int account_id = userLocalStore.getLoggedInUser().getId();

            if (emailId.length() < 1 || password.length() < 1)
                return null;

            String url = Constants.POST_UPDATE_VEHICLE_NAME_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        message = json_response.getString("message");
                        userLocalStore.setLastApiMessage(message);

                        if (!error) {
                            apiCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            apiCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        apiCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    apiCallBack.done(Constants.API_FAILED);
                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    params.put("password_token", password);
                    params.put("account_id", String.valueOf(account_id));
                    params.put("vehicleName", vehicleName);
                    params.put("imei", imei);
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }
    }

    /**
     * Sends a start or stop command to a vehicle. The command, device type and model, feature
     * flags and mode are all passed through unchanged.
     */
    public void updateStartStopInBackground(String imei, String deviceType, String deviceModel,
                                            String command, long featuresAllowed, int startStopMode, ApiCallBack apiCallBack) {
        new updateStartStopAsyncTask(imei, deviceType, deviceModel, command, featuresAllowed, startStopMode, apiCallBack).execute();
    }

    /**
     * Start/stop task. Every argument is kept in a field for getParams to read when the request
     * body is built.
     */
    public class updateStartStopAsyncTask extends AsyncTask<Void, Void, Void> {
        String imei, command, deviceType, deviceModel;
        long featuresAllowed = 0;
        int startStopMode = 0;
        String emailId = null;
        String password = null;
        String message = "";
        ApiCallBack apiCallBack;

        public updateStartStopAsyncTask(String primei, String prdeviceType, String prdeviceModel, String prcommand, long prfeaturesAllowed,
                                        int prstartStopMode, ApiCallBack prApiCallBack) {
            apiCallBack = prApiCallBack;
            imei = primei;
            command = prcommand;
            deviceType = prdeviceType;
            deviceModel = prdeviceModel;
            featuresAllowed = prfeaturesAllowed;
            startStopMode = prstartStopMode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();
            int account_id = userLocalStore.getLoggedInUser().getId();

            if (emailId.length() < 1 || password.length() < 1) {
                return null;
            }

            String url = Constants.POST_START_STOP_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        message = json_response.getString("message");
                        userLocalStore.setLastApiMessage(message);

                        if (!error) {
                            apiCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            apiCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        apiCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    apiCallBack.done(Constants.API_FAILED);
                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    params.put("password_token", password);
                    params.put("account_id", String.valueOf(account_id));
                    // The long feature value is sent as decimal text, for example 5 becomes "5".
                    params.put("featuresAllowed", "" + featuresAllowed);
                    params.put("imei", imei);
                    params.put("command", command);
                    params.put("deviceType", deviceType);
                    params.put("deviceModel", deviceModel);
                    // The int mode is sent as decimal text in the same way.
                    params.put("mode", "" + startStopMode);
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }
    }

    /**
     * Sends a lock or unlock request for a vehicle, with the feature flags and the wanted lock
     * state.
     */
    public void updateLockUnlockInBackground(String imei, long featuresAllowed, int islocked, ApiCallBack apiCallBack) {
        new updateLockUnlockAsyncTask(imei, featuresAllowed, islocked, apiCallBack).execute();
    }

    /**
     * Lock/unlock task. islocked is sent as decimal text.
     */
    public class updateLockUnlockAsyncTask extends AsyncTask<Void, Void, Void> {
        String imei;
        long featuresAllowed = 0;
        int islocked = 0;
        String emailId = null;
        String password = null;
        String message = "";
        ApiCallBack apiCallBack;

        public updateLockUnlockAsyncTask(String primei, long prfeaturesAllowed, int prislocked, ApiCallBack prApiCallBack) {
            apiCallBack = prApiCallBack;
            imei = primei;
            featuresAllowed = prfeaturesAllowed;
            islocked = prislocked;
        }

        @Override
        protected Void doInBackground(Void... params) {
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();
            int account_id = userLocalStore.getLoggedInUser().getId();

            if (emailId.length() < 1 || password.length() < 1) {
                return null;
            }

            String url = Constants.POST_LOCK_UNLOCK_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        message = json_response.getString("message");
                        userLocalStore.setLastApiMessage(message);

                        if (!error) {
                            apiCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            apiCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        apiCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    apiCallBack.done(Constants.API_FAILED);
                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    params.put("password_token", password);
                    params.put("account_id", String.valueOf(account_id));
                    params.put("featuresAllowed", "" + featuresAllowed);
                    params.put("imei", imei);
                    params.put("islocked", "" + islocked);
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }
    }

    /**
     * Starts the fetch of a report for a device, date range and report type. The raw array is
     * stored on success.
     */
    public void fetchDailyReportInBackground(String imei, String startdate, String enddate, String reportType, ApiCallBack apiCallBack) {
        new fetchDailyReportAsyncTask(imei, startdate, enddate, reportType, apiCallBack).execute();
    }

    /**
     * Report task. All four strings are passed through getQuery, which URL-encodes them.
     */
    public class fetchDailyReportAsyncTask extends AsyncTask<Void, Void, Void> {
        String imei, startdate, enddate, reportType;
        ApiCallBack apiCallBack;

        public fetchDailyReportAsyncTask(String primei, String prstartdate, String prenddate, String prreportType, ApiCallBack prApiCallBack) {
            imei = primei;
            apiCallBack = prApiCallBack;
            startdate = prstartdate;
            enddate = prenddate;
            reportType = prreportType;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int account_id = userLocalStore.getLoggedInUser().getId();
            String emailId = userLocalStore.getLoggedInUser().getEmail();
            String password = userLocalStore.getLoggedInUser().getPassword();

            if (emailId.length() < 1 || password.length() < 1)
                return null;

            // The "?" is joined with the encoded pairs from getQuery to form the GET URL.
            String url = Constants.GET_DAILY_REPORT_EVENTS_API + "?";
            ContentValues params = new ContentValues();
            params.put("email", emailId);
            params.put("password_token", password);
            params.put("account_id", account_id);
            params.put("imei", imei);
            params.put("startdate", startdate);
            params.put("enddate", enddate);
            params.put("reportType", reportType);
            url = url + getQuery(params);

            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray responseArray) {
                            if (responseArray.length() > 0) {
                                if (responseArray.length() > 0) {
                                    JSONObject response = null;
                                    try {
                                        response = responseArray.getJSONObject(0);
                                        boolean error = response.optBoolean("error");

                                        if (error) {
                                            apiCallBack.done(Constants.API_FAILED);
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        apiCallBack.done(Constants.API_FAILED);
                                        return;
                                    }
                                    // Stores the report array, replacing what was saved before,
                                    // and then reports success.
                                    userLocalStore.saveJsonStringDailyReportEvents(responseArray.toString());
                                    apiCallBack.done(Constants.API_SUCCESS);
                                }
                            } else {
                                // An empty array is a success with a message; the previously
                                // stored report is left in place.
                                userLocalStore.setLastApiMessage("No Daily Events found!");
                                apiCallBack.done(Constants.API_SUCCESS);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Initial URL VollyLog API onErrorResponse: " + error.getMessage());
                    apiCallBack.done(Constants.API_FAILED);
                }
            });
            AppController.getInstance().addToRequestQueue(req, "json_array_req");
            return null;
        }
    }

    /**
     * Deletes one driver record tied to a vehicle.
     */
    public void deleteDriverInBackground(String imei, int driver_id, ApiCallBack apiCallBack) {
        new deleteDriverAsyncTask(imei, driver_id, apiCallBack).execute();
    }

    /**
     * Driver-delete task. It posts the driver id and imei with the credentials.
     */
    public class deleteDriverAsyncTask extends AsyncTask<Void, Void, Void> {
        String emailId = null;
        String password = null;
        String message = "";
        ApiCallBack apiCallBack;
        int driver_id;
        String imei;

        public deleteDriverAsyncTask(String primei, int prdriver_id, ApiCallBack prApiCallBack) {
            apiCallBack = prApiCallBack;
            driver_id = prdriver_id;
            imei = primei;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int account_id = userLocalStore.getLoggedInUser().getId();
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();

            if (emailId.length() < 1 || password.length() < 1) {
                return null;
            }

            String url = Constants.POST_DELETE_DRIVER_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        message = json_response.getString("message");
                        userLocalStore.setLastApiMessage(message);

                        if (!error) {
                            apiCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            apiCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        apiCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    apiCallBack.done(Constants.API_FAILED);
                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    params.put("password_token", password);
                    params.put("account_id", String.valueOf(account_id));
                    params.put("driver_id", String.valueOf(driver_id));
                    params.put("imei", imei);
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }
    }


    /**
     * Creates or updates a driver record for a vehicle. Whether it is a create or an edit is
     * decided by the server from driver_id.
     */
    public void addOrEditDriverInBackground(String imei, int driver_id, String driverName, String mobile, String licType,
                                            String licNumber, String licExpiry, String address, ApiCallBack apiCallBack) {
        new addOrEditDriverAsyncTask(imei, driver_id, driverName, mobile, licType, licNumber, licExpiry, address, apiCallBack).execute();
    }

    /**
     * Driver add/edit task. Its text fields start as empty strings and keep them unless the
     * constructor gets a non-null value.
     */
    public class addOrEditDriverAsyncTask extends AsyncTask<Void, Void, Void> {
        String driverName = "";
        String mobile = "";
        String licType = "";
        String licNumber = "";
        String licExpiry = "";
        String address = "";

        String emailId = null;
        String password = null;
        String message = "";
        ApiCallBack apiCallBack;
        int driver_id;
        String imei;

        public addOrEditDriverAsyncTask(String primei, int prdriver_id, String prdriverName,
                                        String prmobile, String prlicType, String prlicNumber,
                                        String prlicExpiry, String prAddress, ApiCallBack prApiCallBack) {
            apiCallBack = prApiCallBack;
            driver_id = prdriver_id;
            imei = primei;

            // Each null argument leaves its empty-string default in place, so every driver field
            // is sent as a string.
            if (prdriverName != null)
                driverName = prdriverName;
            if (prmobile != null)
                mobile = prmobile;
            if (prlicType != null)
                licType = prlicType;
            if (prlicNumber != null)
                licNumber = prlicNumber;
            if (prlicExpiry != null)
                licExpiry = prlicExpiry;
            if (prAddress != null)
                address = prAddress;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int account_id = userLocalStore.getLoggedInUser().getId();
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();

            if (emailId.length() < 1 || password.length() < 1) {
                return null;
            }

            String url = Constants.POST_ADD_OR_EDIT_DRIVER_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        message = json_response.getString("message");
                        userLocalStore.setLastApiMessage(message);

                        if (!error) {
                            apiCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            apiCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        // A body that cannot be parsed leaves a fixed message for the UI in place
                        // of the server's own message.
                        userLocalStore.setLastApiMessage("Add/Edit - Server Error 1");
                        apiCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures leave a different fixed message, so the two
                    // failure kinds can be told apart.
                    userLocalStore.setLastApiMessage("Add/Edit driver - Server Error 2");
                    apiCallBack.done(Constants.API_FAILED);
                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    params.put("password_token", password);
                    params.put("account_id", String.valueOf(account_id));
                    params.put("driver_id", String.valueOf(driver_id));
                    params.put("imei", imei);
                    // The driver's name is sent under the key displayName.
                    params.put("displayName", driverName);
                    params.put("mobile", mobile);
                    params.put("licenseType", licType);
                    params.put("licenseNumber", licNumber);
                    params.put("licenseExpire", licExpiry);
                    params.put("address", address);
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }
    }

    /**
     * Asks the server to create a shareable tracking link for a vehicle. The server's message is
     * stored and a status code goes to the callback.
     */
    public void generateTrackingUrlInBackground(TrackingUrl trackingUrl, GetAlertsCallBack getAlertsCallBack) {
        new generateTrackingUrlAsyncTask(trackingUrl, getAlertsCallBack).execute();
    }

    /**
     * The lint warning for an inner AsyncTask holding outer references is suppressed for this
     * class only.
     */
    @SuppressLint("StaticFieldLeak")
    public class generateTrackingUrlAsyncTask extends AsyncTask<Void, Void, User> {
        String emailId = null;
        String password = null;
        String message = "";
        TrackingUrl trackingUrl;
        GetAlertsCallBack getAlertsCallBack;

        public generateTrackingUrlAsyncTask(TrackingUrl prtrackingUrl, GetAlertsCallBack prgetAlertsCallBack) {
            trackingUrl = prtrackingUrl;
            getAlertsCallBack = prgetAlertsCallBack;
        }

        @Override
        protected User doInBackground(Void... params) {
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();
            int account_id = userLocalStore.getLoggedInUser().getId();

            if (emailId.length() < 1 || password.length() < 1)
                return null;

            String url = Constants.POST_TRACKING_URL_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        message = json_response.getString("message");
                        userLocalStore.setLastApiMessage(message);

                        if (!error) {
                            getAlertsCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            getAlertsCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        getAlertsCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    getAlertsCallBack.done(Constants.API_FAILED);
                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    // This endpoint takes the stored password under "password", while most other
                    // calls here send it as "password_token".
                    params.put("password", password);
                    params.put("account_id", String.valueOf(account_id));
                    params.put("imei", trackingUrl.imei);
                    params.put("vehicleName", trackingUrl.vehicleName);
                    params.put("starttime", trackingUrl.starttime);
                    // The tracking length is sent as decimal text, with its description in a
                    // separate field.
                    params.put("trackingSeconds", String.valueOf(trackingUrl.trackingSeconds));
                    params.put("trackingSecondsDesc", trackingUrl.trackingSecondsDesc);
                    params.put("title", trackingUrl.title);
                    params.put("mobileList", trackingUrl.mobileList);
                    params.put("emailList", trackingUrl.emailList);
                    return params;
                }
            };
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }

    }

    /**
     * Starts a profile fetch by user id only; the callback gets a parsed User or an error User.
     */
    public void fetchUserProfileInBackground(User user, GetUserCallback callback) {

        new fetchUserProfileAsyncTask(user, callback).execute();
    }

    /**
     * Profile task. It mirrors the login task but posts only the user id and does not save the
     * response.
     */
    public class fetchUserProfileAsyncTask extends AsyncTask<Void, Void, User> {
        User user;
        GetUserCallback userCallback;
        int id = 0;

        public fetchUserProfileAsyncTask(User user, GetUserCallback callback) {
            this.user = user;
            userCallback = callback;
        }

        @Override
        protected User doInBackground(Void... params) {
            // Only the id is needed; the email and password are used just for the placeholder
            // return value.
            id = user.id;

            String url = Constants.POST_USER_PROFILE;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String json_output) {
                    try {
                        JSONObject json_response = new JSONObject(json_output);
                        boolean error = json_response.optBoolean("error");

                        if (!error) {
                            Gson gson = new Gson();
                            jsonReturnedUser = gson.fromJson(json_response.toString(), User.class);
                            // The success message text is the same as the login task's.
                            jsonReturnedUser.setApiMessage("Login is Successfull");

                            userCallback.done(jsonReturnedUser);
                        }

                        if (error) {
                            String errorMessage = json_response.getString("message");
                            jsonReturnedUser = new User("", "", true, errorMessage);
                            userCallback.done(jsonReturnedUser);
                        }

                    } catch (JSONException e) {
                        jsonReturnedUser = new User("", "", true, "Client Request read error!");
                        userCallback.done(jsonReturnedUser);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The id is the only form parameter sent for the profile.
                    params.put("id", String.valueOf(id));
                    return params;
                }
            };
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            // A placeholder like the login task's; the real result comes only through the
            // callback.
            jsonReturnedUser = new User(user.email, user.password, false, "");
            return jsonReturnedUser;
        }

        @Override
        protected void onPostExecute(User returnedUser) {
            super.onPostExecute(returnedUser);
        }
    }

    /**
     * Fetches the maintenance items of a vehicle and reports through the daily-events callback
     * type.
     */
    public void fetchVehicleMaintenanceItemInBackground(String imei, String startdate, GetDailyEventsCallBack getDailyEventsCallBack) {
        new fetchVehicleMaintenanceItemAsyncTask(imei, startdate, getDailyEventsCallBack).execute();
    }

    /**
     * Maintenance-list task. The account id is read into a local named id and sent as account_id.
     */
    public class fetchVehicleMaintenanceItemAsyncTask extends AsyncTask<Void, Void, Void> {
        String imei, startdate;
        GetDailyEventsCallBack getDailyEventsCallBack;

        public fetchVehicleMaintenanceItemAsyncTask(String primei, String prstartdate, GetDailyEventsCallBack prgetDailyEventsCallBack) {
            imei = primei;
            startdate = prstartdate;
            getDailyEventsCallBack = prgetDailyEventsCallBack;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int id = userLocalStore.getLoggedInUser().getId();
            String email = userLocalStore.getLoggedInUser().getEmail();
            String password = userLocalStore.getLoggedInUser().getPassword();

            // With an empty credential nothing is sent and the callback is not called.
            if (email.length() < 1 || password.length() < 1)
                return null;

            String url = Constants.GET_MAINTENANCE_ITEM_LIST_API + "?";
            ContentValues params = new ContentValues();
            params.put("email", email);
            params.put("password_token", password);
            params.put("imei", imei);
            params.put("account_id", id);
            params.put("startdate", startdate);

            url = url + getQuery(params);

            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray responseArray) {
                            if (responseArray.length() > 0) {
                                if (responseArray.length() > 0) {
                                    JSONObject response = null;
                                    try {
                                        response = responseArray.getJSONObject(0);
                                        boolean error = response.optBoolean("error");
                                        if (error) {
                                            getDailyEventsCallBack.done(Constants.API_FAILED);
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        getDailyEventsCallBack.done(Constants.API_FAILED);
                                        return;
                                    }
                                    // Saves the raw maintenance array, replacing what was stored
                                    // before.
                                    userLocalStore.saveJsonStringVehicleMaintenanceItem(responseArray.toString());
                                    getDailyEventsCallBack.done(Constants.API_SUCCESS);
                                }
                            } else {
                                // An empty list is a success with a message; the previously stored
                                // items stay in place.
                                userLocalStore.setLastApiMessage("No Vehicle Maintenance Items found!");
                                getDailyEventsCallBack.done(Constants.API_SUCCESS);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Initial URL VollyLog API onErrorResponse: " + error.getMessage());
                    getDailyEventsCallBack.done(Constants.API_FAILED);
                }
            });
            AppController.getInstance().addToRequestQueue(req, "json_array_req");
            return null;
        }
    }

    /**
     * Asks the server to change the account password to new_password. The current stored token
     * authorises the request.
     */
    public void updatePasswordInBackground(String new_password, ApiCallBack apiCallBack) {
        new updatePasswordAsyncTask(new_password, apiCallBack).execute();
    }

    /**
     * Password-change task. It does not update the stored password; it only stores the server's
     * message.
     */
    public class updatePasswordAsyncTask extends AsyncTask<Void, Void, Void> {
        String emailId = null;
        String password = null;
        String new_password;
        String message = "";
        ApiCallBack apiCallBack;

        public updatePasswordAsyncTask(String new_password, ApiCallBack prApiCallBack) {
            apiCallBack = prApiCallBack;
            this.new_password = new_password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            emailId = userLocalStore.getLoggedInUser().getEmail();
            password = userLocalStore.getLoggedInUser().getPassword();
            int account_id = userLocalStore.getLoggedInUser().getId();

            if (emailId.length() < 1 || password.length() < 1)
                return null;

            String url = Constants.POST_RESET_PASSWORD_API;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    try {
                        JSONObject json_response = new JSONObject(response_str);
                        boolean error = json_response.optBoolean("error");
                        message = json_response.getString("message");
                        userLocalStore.setLastApiMessage(message);

                        if (!error) {
                            apiCallBack.done(Constants.API_SUCCESS);
                        }
                        if (error) {
                            apiCallBack.done(Constants.API_FAILED);
                        }
                    } catch (JSONException e) {
                        apiCallBack.done(Constants.API_FAILED);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    apiCallBack.done(Constants.API_FAILED);
                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", emailId);
                    params.put("password_token", password);
                    params.put("account_id", String.valueOf(account_id));
                    // The new password is sent as given, next to the current token.
                    params.put("new_password", new_password);
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }
    }

    /**
     * Enables or disables one maintenance item. The raw response body goes back to the caller.
     */
    public void fetchVehicleMaintenanceItemEnableBackground(String imei, String enable, String id, MaintenanceCallBack maintenanceCallBack) {
        new fetchVehicleMaintenanceItemEnableAsyncTask(imei, enable, id, maintenanceCallBack).execute();
    }

    /**
     * Maintenance-toggle task. Its callback takes a status and the response text.
     */
    public class fetchVehicleMaintenanceItemEnableAsyncTask extends AsyncTask<Void, Void, Void> {
        String imei;
        String enable;
        String itemId;
        MaintenanceCallBack maintenanceCallBack;

        public fetchVehicleMaintenanceItemEnableAsyncTask(String primei, String prenable, String prItemId, MaintenanceCallBack prMaintenanceCallBack) {
            imei = primei;
            enable = prenable;
            maintenanceCallBack = prMaintenanceCallBack;
            itemId = prItemId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The account id is turned into text here because the form map holds only strings.
            String accountId = String.valueOf(userLocalStore.getLoggedInUser().getId());
            String email = userLocalStore.getLoggedInUser().getEmail();
            String password = userLocalStore.getLoggedInUser().getPassword();

            if (email.length() < 1 || password.length() < 1)
                return null;

            String url = Constants.MAINTENANCE_ITEM_ENABLE;

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response_str) {
                    // The body is passed on without parsing, so API_SUCCESS means only that the
                    // HTTP call succeeded. The caller must check the body for a server-side error.
                    maintenanceCallBack.done(Constants.API_SUCCESS, response_str);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    maintenanceCallBack.done(Constants.API_FAILED, "");

                }
            }) {

                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", email);
                    params.put("password_token", password);
                    params.put("imei", imei);
                    params.put("account_id", accountId);
                    params.put("enabled", enable);
                    params.put("id", itemId);
                    return params;
                }
            };
            // Enqueued without a tag, unlike the requests above that pass a tag.
            AppController.getInstance().addToRequestQueue(stringRequest);
            return null;
        }
    }

    /**
     * Fetches the state list used by the maintenance screens and returns the raw body.
     */
    public void fetchVehicleStateData(MaintenanceCallBack maintenanceCallBack) {
        new fetchVehicleStateAsyncTask(maintenanceCallBack).execute();
    }

    /**
     * State-list task. This is a plain GET with no credentials and no parameters.
     */
    public class fetchVehicleStateAsyncTask extends AsyncTask<Void, Void, Void> {
        MaintenanceCallBack maintenanceCallBack;

        public fetchVehicleStateAsyncTask(MaintenanceCallBack prMaintenanceCallBack) {
            maintenanceCallBack = prMaintenanceCallBack;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The URL constant is used as is; no query string is added.
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    Constants.MAINTENANCE_STATE, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    maintenanceCallBack.done(Constants.API_SUCCESS, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    maintenanceCallBack.done(Constants.API_FAILED, "");
                }
            }) {

            };
            AppController.getInstance().addToRequestQueue(stringRequest);
            return null;
        }
    }

    /**
     * Fetches the insurance-company list and returns the raw body to the callback.
     */
    public void fetchVehicleInsuranceCompaniesData(MaintenanceCallBack maintenanceCallBack) {
        new fetchVehicleInsuranceCompaniesAsyncTask(maintenanceCallBack).execute();
    }

    /**
     * Insurance-company task. This is an unauthenticated GET with no parameters.
     */
    public class fetchVehicleInsuranceCompaniesAsyncTask extends AsyncTask<Void, Void, Void> {
        MaintenanceCallBack maintenanceCallBack;

        public fetchVehicleInsuranceCompaniesAsyncTask(MaintenanceCallBack prMaintenanceCallBack) {
            maintenanceCallBack = prMaintenanceCallBack;
        }

        @Override
        protected Void doInBackground(Void... params) {
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    Constants.MAINTENANCE_INSURANCE_COMPANIES, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    maintenanceCallBack.done(Constants.API_SUCCESS, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    maintenanceCallBack.done(Constants.API_FAILED, "");

                }
            }) {

            };
            AppController.getInstance().addToRequestQueue(stringRequest);
            return null;
        }
    }

    /**
     * Posts an edit of a maintenance item using a form map built by the caller.
     */
    public void postMaintenanceData(Map<String, String> params, MaintenanceCallBack maintenanceCallBack) {
        new postMaintenanceDataTask(maintenanceCallBack, params).execute();

    }

    /**
     * Maintenance-edit task. It holds the caller's map and sends it as the form body.
     */
    public class postMaintenanceDataTask extends AsyncTask<Void, Void, Void> {

        MaintenanceCallBack maintenanceCallBack;
        Map<String, String> parameters;

        public postMaintenanceDataTask(MaintenanceCallBack prMaintenanceCallBack, Map<String, String> prParam) {
            maintenanceCallBack = prMaintenanceCallBack;
            parameters = prParam;
        }

        @Override
        protected Void doInBackground(Void... params) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    Constants.MAINTENANCE_ITEM_EDIT, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    maintenanceCallBack.done(Constants.API_SUCCESS, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    maintenanceCallBack.done(Constants.API_FAILED, "");

                }
            }) {
                protected Map<String, String> getParams() {
                    // Returns the caller's map itself, so entries added to it before Volley builds
                    // the body are sent too.
                    return parameters;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest);
            return null;
        }
    }


    /**
     * Posts a new maintenance item using a form map built by the caller.
     */
    public void addMaintenanceData(Map<String, String> params, MaintenanceCallBack maintenanceCallBack) {
        new addMaintenanceDataTask(maintenanceCallBack, params).execute();

    }

    /**
     * Maintenance-add task. Unlike the edit task, it sends a copy of the map.
     */
    public class addMaintenanceDataTask extends AsyncTask<Void, Void, Void> {

        MaintenanceCallBack maintenanceCallBack;
        Map<String, String> parameters;

        public addMaintenanceDataTask(MaintenanceCallBack prMaintenanceCallBack, Map<String, String> prParam) {
            maintenanceCallBack = prMaintenanceCallBack;
            parameters = prParam;
        }

        @Override
        protected Void doInBackground(Void... params) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    Constants.MAINTENANCE_ITEM_ADD, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    maintenanceCallBack.done(Constants.API_SUCCESS, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    maintenanceCallBack.done(Constants.API_FAILED, "");

                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The entries are copied into a new HashMap when the body is built; changes
                    // made to the caller's map after this call are not sent.
                    params.putAll(parameters);
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest);
            return null;
        }
    }

    /**
     * Asks the server to reset the password for the given email. No login is needed.
     */
    public void forgotPasswordInBackground(String email, MaintenanceCallBack maintenanceCallBack) {
        new forgotPasswordAsyncTask(email, maintenanceCallBack).execute();
    }

    /**
     * Password-reset task. It sends a GET with only the encoded email.
     */
    public class forgotPasswordAsyncTask extends AsyncTask<Void, Void, Void> {

        MaintenanceCallBack maintenanceCallBack;
        String email;

        public forgotPasswordAsyncTask(String prEmail, MaintenanceCallBack prMaintenanceCallBack) {
            maintenanceCallBack = prMaintenanceCallBack;
            email = prEmail;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = Constants.RESET_USER_PASSWORD + "?email=" + Uri.encode(email);

            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        // An exception thrown by the callback is caught and printed here, so it
                        // does not reach Volley's delivery code.
                        maintenanceCallBack.done(Constants.API_SUCCESS, response);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                        maintenanceCallBack.done(Constants.API_FAILED, "");
                }
            }) {
               };
            AppController.getInstance().addToRequestQueue(stringRequest, "json_obj_req");
            return null;
        }
    }

    /**
     * Joins ContentValues into "key=value" pairs separated by '&', for use after a "?" in a GET
     * URL.
     */
    public static String getQuery(ContentValues params) {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        // valueSet follows the iteration order of the underlying map, not insertion order, so the
        // order of the pairs is not fixed; the server sees the same set either way.
        for (Map.Entry<String, Object> entry : params.valueSet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(entry.getKey()).append("=").append(Uri.encode(String.valueOf(entry.getValue())));
        }
        // Uri.encode already turns spaces in values into %20, so this replace only affects spaces
        // in the keys, which are not encoded.
        return result.toString().replace(" ", "%20");
    }
}
