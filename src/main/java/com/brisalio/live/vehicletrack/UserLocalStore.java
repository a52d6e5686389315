package com.brisalio.live.vehicletrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;

/**
 * Everything the app keeps between screens: the logged-in user, the last API message and hit
 * time, the vehicle counts and the JSON replies the fragments read back after a request. It is
 * backed by one named SharedPreferences file, so every instance sees the same values.
 */
public class UserLocalStore {

    public static final String SP_NAME = "userDetails";

    SharedPreferences userLocalDatabase;
    /**
     * The default preferences that SettingsActivity's preference screen writes.
     */
    SharedPreferences appPreferences;

    public UserLocalStore(Context context) {
        userLocalDatabase = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stored as JSON. getLoggedInUser reads it back.
     */
    public void storeUserData(User user) {
        userLocalDatabase.edit().putString("user", new Gson().toJson(user)).apply();
    }

    /**
     * Null when no user has been stored, or after clearData.
     */
    public User getLoggedInUser() {
        String json = userLocalDatabase.getString("user", "");
        if (json.isEmpty()) {
            return null;
        }
        return new Gson().fromJson(json, User.class);
    }

    public void setUserLoggedIn(boolean loggedIn) {
        userLocalDatabase.edit().putBoolean("loggedIn", loggedIn).apply();
    }

    public boolean getUserLoggedIn() {
        return userLocalDatabase.getBoolean("loggedIn", false);
    }

    /**
     * Removes every value in this store: the user, the login flag, the FCM registration and all
     * cached replies.
     */
    public void clearData() {
        userLocalDatabase.edit().clear().apply();
    }

    /**
     * The raw login reply. Nothing reads it back; getLoggedInUser uses storeUserData's copy.
     */
    public void saveJsonStringUser(String jsonString) {
        userLocalDatabase.edit().putString("jsonStringUser", jsonString).apply();
    }

    /**
     * Milliseconds. Nothing reads it back.
     */
    public void setLastProfileSyncTime(long time) {
        userLocalDatabase.edit().putLong("lastProfileSyncTime", time).apply();
    }

    /**
     * Null until a token has been registered with the server.
     */
    public String getFcmKey() {
        return userLocalDatabase.getString("fcmKey", null);
    }

    public void setFcmKey(String fcmKey) {
        userLocalDatabase.edit().putString("fcmKey", fcmKey).apply();
    }

    public String getServerFcmId() {
        return userLocalDatabase.getString("serverFcmId", "");
    }

    public void setServerFcmId(String serverFcmId) {
        userLocalDatabase.edit().putString("serverFcmId", serverFcmId).apply();
    }

    public String getDeviceImei() {
        return userLocalDatabase.getString("deviceImei", "");
    }

    public void setDeviceImei(String imei) {
        userLocalDatabase.edit().putString("deviceImei", imei).apply();
    }

    public String getDeviceDetails() {
        return userLocalDatabase.getString("deviceDetails", "");
    }

    public void setDeviceDetails(String deviceDetails) {
        userLocalDatabase.edit().putString("deviceDetails", deviceDetails).apply();
    }

    public boolean getPasswordChangeStatus() {
        return userLocalDatabase.getBoolean("passwordChangeStatus", false);
    }

    public void setPasswordChangeStatus(boolean changed) {
        userLocalDatabase.edit().putBoolean("passwordChangeStatus", changed).apply();
    }

    /**
     * Nothing reads it back.
     */
    public void setIsApiHitRequired(boolean required) {
        userLocalDatabase.edit().putBoolean("isApiHitRequired", required).apply();
    }

    public int getTotalVehicleCount() {
        return userLocalDatabase.getInt("totalVehicleCount", 0);
    }

    public void setTotalVehicleCount(int count) {
        userLocalDatabase.edit().putInt("totalVehicleCount", count).apply();
    }

    public int getMovingVehicleCount() {
        return userLocalDatabase.getInt("movingVehicleCount", 0);
    }

    public void setMovingVehicleCount(int count) {
        userLocalDatabase.edit().putInt("movingVehicleCount", count).apply();
    }

    public int getIdleVehicleCount() {
        return userLocalDatabase.getInt("idleVehicleCount", 0);
    }

    public void setIdleVehicleCount(int count) {
        userLocalDatabase.edit().putInt("idleVehicleCount", count).apply();
    }

    public int getWaitingVehicleCount() {
        return userLocalDatabase.getInt("waitingVehicleCount", 0);
    }

    public void setWaitingVehicleCount(int count) {
        userLocalDatabase.edit().putInt("waitingVehicleCount", count).apply();
    }

    public int getNoGpsVehicleCount() {
        return userLocalDatabase.getInt("noGpsVehicleCount", 0);
    }

    public void setNoGpsVehicleCount(int count) {
        userLocalDatabase.edit().putInt("noGpsVehicleCount", count).apply();
    }

    public int getInActiveVehicleCount() {
        return userLocalDatabase.getInt("inActiveVehicleCount", 0);
    }

    public void setInActiveVehicleCount(int count) {
        userLocalDatabase.edit().putInt("inActiveVehicleCount", count).apply();
    }

    /**
     * Epoch seconds; 0 means no fetch yet.
     */
    public long getLastApiHitTime() {
        return userLocalDatabase.getLong("lastApiHitTime", 0);
    }

    public void setLastApiHitTime(long time) {
        userLocalDatabase.edit().putLong("lastApiHitTime", time).apply();
    }

    public String getLastApiMessage() {
        return userLocalDatabase.getString("lastApiMessage", "");
    }

    public void setLastApiMessage(String message) {
        userLocalDatabase.edit().putString("lastApiMessage", message).apply();
    }

    /**
     * An index into Constants.startPage; 1 (Dashboard) until one is chosen.
     */
    public int getStartPage() {
        return userLocalDatabase.getInt("startPage", 1);
    }

    public void setStartPage(int page) {
        userLocalDatabase.edit().putInt("startPage", page).apply();
    }

    /**
     * A GoogleMap.MAP_TYPE_* value; MAP_TYPE_NORMAL (1) until one is chosen.
     */
    public int getLastMapType() {
        return userLocalDatabase.getInt("lastMapType", GoogleMap.MAP_TYPE_NORMAL);
    }

    public void setLastMapType(int mapType) {
        userLocalDatabase.edit().putInt("lastMapType", mapType).apply();
    }

    /**
     * Milliseconds; nothing sets it, so it stays 20000.
     */
    public int getMovingDurationBetweenPoint() {
        return userLocalDatabase.getInt("movingDurationBetweenPoint", 20000);
    }

    /**
     * The "show_markers" setting of the preference screen; false until it is set there.
     */
    public boolean getShowMarkersPreference() {
        return appPreferences.getBoolean("show_markers", false);
    }

    public String getLastReportType() {
        return userLocalDatabase.getString("lastReportType", Constants.TODAYS_ODO);
    }

    public void setLastReportType(String reportType) {
        userLocalDatabase.edit().putString("lastReportType", reportType).apply();
    }

    /**
     * "[]" until the first fetch, so callers that loop over the parsed list get an empty one.
     */
    public String getJsonStringDevices() {
        return userLocalDatabase.getString("jsonStringDevices", "[]");
    }

    public void saveJsonStringDevices(String jsonString) {
        userLocalDatabase.edit().putString("jsonStringDevices", jsonString).apply();
    }

    /**
     * "[]" until the first fetch: AlertsAdapter's filter loops over the parsed list.
     */
    public String getJsonStringAlerts() {
        return userLocalDatabase.getString("jsonStringAlerts", "[]");
    }

    public void saveJsonStringAlerts(String jsonString) {
        userLocalDatabase.edit().putString("jsonStringAlerts", jsonString).apply();
    }

    public String getJsonStringDailyEvents() {
        return userLocalDatabase.getString("jsonStringDailyEvents", "");
    }

    public void saveJsonStringDailyEvents(String jsonString) {
        userLocalDatabase.edit().putString("jsonStringDailyEvents", jsonString).apply();
    }

    public String getJsonStringDailyReportEvents() {
        return userLocalDatabase.getString("jsonStringDailyReportEvents", "");
    }

    public void saveJsonStringDailyReportEvents(String jsonString) {
        userLocalDatabase.edit().putString("jsonStringDailyReportEvents", jsonString).apply();
    }

    public String getJsonStringEventHistory() {
        return userLocalDatabase.getString("jsonStringEventHistory", "");
    }

    public void saveJsonStringEventHistory(String jsonString) {
        userLocalDatabase.edit().putString("jsonStringEventHistory", jsonString).apply();
    }

    public String getJsonStringVehicleMaintenanceItem() {
        return userLocalDatabase.getString("jsonStringVehicleMaintenanceItem", "");
    }

    public void saveJsonStringVehicleMaintenanceItem(String jsonString) {
        userLocalDatabase.edit().putString("jsonStringVehicleMaintenanceItem", jsonString).apply();
    }
}
