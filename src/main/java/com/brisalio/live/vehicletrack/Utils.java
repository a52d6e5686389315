/*
 * Static helpers for a vehicle-tracking screen: they turn device timestamps given in epoch seconds
 * into dates, relative spans and running or idle texts, and read the ignition bit from a terminal
 * status word. They also pick an icon resource for an equipment type and a colour code, read the
 * sync interval and network state, and look devices up in a JSON device list held by
 * UserLocalStore. Every timestamp input is taken as seconds and multiplied by 1000L before any
 * Android date call, because those calls work in milliseconds. The only shared mutable state is
 * TIMEZONE_SECONDS, which is exposed through getTimeZoneSeconds. showVehicleStatusDetails depends
 * on isIgnitionOn, and each device lookup parses the stored JSON again on every call.
 */
package com.brisalio.live.vehicletrack;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.brisalio.live.vehicletrack.models.Device;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members and keeps no per-instance data, so every method can be called without
 * creating an object.
 */
public class Utils {

    /**
     * Log tag shared by every Log.d call in this class; it is public and not final, so any code
     * can reassign it.
     */
    public static String TAG = "UTILS";

    /**
     * Public mutable offset in seconds, returned by getTimeZoneSeconds. As a static long it is 0
     * until some code assigns it. lastCheckInTime does not read it and takes its offset as a
     * parameter instead.
     */
    public static long TIMEZONE_SECONDS;

    /**
     * Fallback sync interval in seconds that getApiSyncSeconds returns when the stored preference
     * is not a positive number.
     */
    static final long API_HIT_SYNC_DIFF = 30;
    /**
     * Speed threshold in km/h, read from outside through getMinSpeedMlimitKph.
     */
    static final double MIN_SPEED_MLIMIT_KPH = 3;

    /**
     * Builds a relative "time ago" string for a packet time in epoch seconds, after moving it by
     * timeZoneSeconds. It hands the work to timeSince with a one-second resolution.
     */
    public static String lastCheckInTime(long timestamp, long timeZoneSeconds) {
        // A zero timestamp means no packet was ever received, so the text "NA" is returned and no
        // date arithmetic is done.
        if (timestamp == 0) {
            return "NA";
        }
        long myTimeStamp = System.currentTimeMillis();
        // Multiplying by 1000L keeps the arithmetic in long, so large second values do not
        // overflow int before becoming milliseconds.
        long validPacketTimeStamp = timestamp*1000L;
        Log.d(TAG,"CurrentTime : "+myTimeStamp);
        Log.d(TAG, "validPacketTimeStamp : " + validPacketTimeStamp);
        // The offset is added in milliseconds. For example, timestamp 100 with timeZoneSeconds
        // 3600 gives 100,000 + 3,600,000 = 3,700,000 ms. A positive offset moves the packet later,
        // so a result past the current time reads as a future span ("in ...") instead of "...
        // ago".
        validPacketTimeStamp = validPacketTimeStamp + (timeZoneSeconds*1000L);
        Log.d(TAG, "After adding timezoneSeconds : " + validPacketTimeStamp);
        return timeSince(validPacketTimeStamp, myTimeStamp, DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Both times are in epoch milliseconds. The result is the platform relative-span text for
     * lastCheckIn as seen from now, with minResolution as the smallest unit the text will use.
     */
    public static String timeSince(long lastCheckIn, long now, long minResolution) {

        // With SECOND_IN_MILLIS as the resolution, spans under a minute are reported in seconds;
        // longer spans move to minutes, hours or days as DateUtils decides.
        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(lastCheckIn, now, minResolution);
        Log.d(TAG, "Description : " + relativeDate.toString());
        return relativeDate.toString();
    }

    /**
     * Formats epoch seconds as a day-first date with a 24-hour time, using the device's default
     * time zone from Calendar.getInstance.
     */
    public static String getDateTime(long timestampSeconds) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(timestampSeconds * 1000L);

        // "HH" is the 24-hour field. Epoch 0 on a UTC device gives "01-01-1970 00:00:00", and
        // other zones shift the clock part.
        String date = DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
        Log.d(TAG, "timestamp:" + timestampSeconds + ",date:" + date);
        return date;
    }

    /**
     * Same conversion as getDateTime but keeps only the date part, so any two times on one local
     * day give the same string.
     */
    public static String getReportDate(long timestampSeconds) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(timestampSeconds * 1000L);

        String date = DateFormat.format("dd-MM-yyyy", cal).toString();
        Log.d(TAG, "timestamp:" + timestampSeconds + ",date:" + date);
        return date;
    }


    /**
     * Returns "On" when bit value 2 is set. For example 6 (binary 110) gives "On", while 5 (binary
     * 101) gives "Off", whatever the other bits hold.
     */
    public static String ignitionStatus(int statusTermInfo) {
        Log.d(TAG, "Ignition statusTermInfo:" + statusTermInfo);
        String ignition;
        // Bit 1 of the terminal status carries the ignition state
        boolean ignitionBit = (statusTermInfo & 2) == 2;
		if (ignitionBit) {
			ignition = "On";
		} else {
			ignition = "Off";
		}
        Log.d(TAG, "Ignition status:" + ignition);
        return ignition;
    }
	
	/**
	 * Boolean form of the same bit test as ignitionStatus. showVehicleStatusDetails relies on it,
	 * so changing the mask here changes the running or idle choice there but not the text from
	 * ignitionStatus.
	 */
	public static boolean isIgnitionOn(int statusTermInfo) {
        Log.d(TAG, "Ignition status:" + statusTermInfo);
        return (statusTermInfo & 2) == 2;
    }


    /**
     * Builds "Running ..." text with the speed when the ignition bit is set, and "Idle ..." text
     * otherwise. The elapsed time is measured from lastOnTime or lastOffTime (epoch seconds) up to
     * now. Seconds are dropped, and the text is empty if the formatted duration has neither two
     * nor three parts.
     */
    public static String showVehicleStatusDetails(long lastOnTime, long lastOffTime, double speedKph, int statustermInfo) {
        Log.d(TAG, "showVehicleStatusDetails: lastIgnitionOnTime " + lastOnTime + ", lastIgnitionOffTime " + lastOffTime);
        String description = "";
        boolean ignitionBit = isIgnitionOn(statustermInfo);
        if (ignitionBit) {
			//on
            long durationRunningSeconds = (System.currentTimeMillis() / 1000L - lastOnTime);
            // formatElapsedTime gives "MM:SS" for spans under an hour and "H:MM:SS" otherwise, so
            // the number of colon-separated parts tells which units are present.
            String secondsToDuration = DateUtils.formatElapsedTime(durationRunningSeconds);
            Log.d(TAG, "RUNNING: " + secondsToDuration);
            String[] hoursToDuration = secondsToDuration.split(":");
            // Two parts means minutes and seconds. For example 125 s becomes "02:05", and
            // parseInt("02") gives "Running 2min".
            if( hoursToDuration.length == 2){

                description = "Running "+Integer.parseInt(hoursToDuration[0])+"min";
                // "%.0f" rounds the speed to a whole number, so 40.4 prints as ", 40" and 40.6 as
                // ", 41". The number is formatted in the default locale.
                description += String.format(", %.0f", speedKph)+"km/h";
                Log.d(TAG, "RUNNING: " + description);
            }
            // Three parts means hours, minutes and seconds. For example 3725 s becomes "1:02:05",
            // which gives "Running 1hr, 2min" followed by the speed.
            if( hoursToDuration.length == 3){
                description = "Running "+Integer.parseInt(hoursToDuration[0])+"hr, "+Integer.parseInt(hoursToDuration[1])+"min";
                description += String.format(", %.0f", speedKph)+"km/h";
                Log.d(TAG, "RUNNING status: " + description);
            }

        } else {
			//Off
            long durationIdleSeconds = (System.currentTimeMillis() / 1000L - lastOffTime);
            String secondsToDuration = DateUtils.formatElapsedTime(durationIdleSeconds);
            String[] hoursToDuration = secondsToDuration.split(":");
            if( hoursToDuration.length == 2){
                // Under an hour the idle text reads, for example, "Idle 2 mins" for 125 s; this
                // spacing and wording differ from the running branch.
                description = "Idle "+Integer.parseInt(hoursToDuration[0])+" mins";
                Log.d(TAG, "IDLE: " + description);
            }
            if( hoursToDuration.length == 3){
                description = "Idle "+Integer.parseInt(hoursToDuration[0])+"hr, "+Integer.parseInt(hoursToDuration[1])+"min";
                Log.d(TAG, "IDLE: " + description);
            }

        }
        // Remains "" when the split gives any part count other than 2 or 3.
        return description;
    }

    /**
     * Gives an abbreviated relative span (for example "5 min. ago") from epoch seconds to now. The
     * third argument is the minimum resolution in milliseconds and the last one is the
     * abbreviation flag.
     */
    public static String dateDiffDescription(long lastReportTimeSeconds) {
        long curTime = System.currentTimeMillis();
        long lastReportTime = lastReportTimeSeconds * 1000L;
        return DateUtils.getRelativeTimeSpanString(lastReportTime, curTime, 524288L, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * Converts a span in seconds to "HH Hours MM Minutes", or to "MM Minutes" when it is under an
     * hour. Leftover seconds are dropped.
     */
    public static String secondsToHHMMSS(long seconds) {
        seconds = seconds * 1000L;
        long hoursTemp = TimeUnit.MILLISECONDS.toHours(seconds);
        // Minutes are the total minutes minus whole hours. For example 3725 s gives 62 − 60 = 2
        // minutes and 1 hour, so the result is "01 Hours 02 Minutes".
        long minutesTemp = TimeUnit.MILLISECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(seconds));
		// The hours part appears only when it is at least 1. For example 59 s gives "00 Minutes"
		// and 600 s gives "10 Minutes".
		return (hoursTemp > 0) ? String.format("%02d Hours %02d Minutes",hoursTemp, minutesTemp) : String.format("%02d Minutes", minutesTemp);
    }

    /**
     * Reports whether the system lists an active network that is connected or in the middle of
     * connecting.
     */
    public static boolean isNetworkAvailable(Activity a) {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and the && check
        // stops before isConnectedOrConnecting is called on null.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns whatever TIMEZONE_SECONDS currently holds, 0 until it is assigned.
     */
    public static long getTimeZoneSeconds() {
        return TIMEZONE_SECONDS;
    }

    /**
     * Reads the user's sync interval in seconds from default shared preferences and falls back to
     * API_HIT_SYNC_DIFF when the value is 0 or negative.
     */
    public static long getApiSyncSeconds(Activity activity) {

        //Reading the sync frequency setting
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The setting is stored as a String, so it is read with getString, with "0" as the default
        // when the key is absent.
        String refreshFreqSetting = preferences.getString("sync_frequency", "0");
        // A stored value that is not a plain integer makes parseLong throw NumberFormatException
        // to the caller.
        long refreshFreq = Long.parseLong(refreshFreqSetting);

        //Setting API Sync condition
        if (refreshFreq > 0) {
            return refreshFreq;
        }
        Log.d(TAG, "getApiSyncSeconds:" + refreshFreq);
        return API_HIT_SYNC_DIFF;
    }

    /**
     * Maps an equipment type and a colour code to a side-view drawable id by running through one
     * long if/else chain.
     */
    public static int getResourceIdFromEquipmentType(String equipmentType, boolean ignitionOn, int statusIdx) {
        Log.d(TAG, "EquipmentType: " + equipmentType + ", ignition : " + ignitionOn);

        // A missing type is treated as a car, so null never reaches the equalsIgnoreCase calls
        // below.
        if (equipmentType == null || equipmentType.isEmpty()) {
            equipmentType = "CAR";
        }
        // Branches are tested top to bottom and the first match wins. For each type,
        // statusIdx 1 maps to green, 2 to red and 3 to orange. 4 picks green or red from
        // ignitionOn, and any other value gives the type's base icon. Types compared with
        // equalsIgnoreCase match in any case; those compared with equals must match exactly.
        if (equipmentType.equalsIgnoreCase("CAR") && statusIdx == 1 ) {
            return R.drawable.suv_green;
        } else if( equipmentType.equalsIgnoreCase("CAR") && statusIdx == 2 ){
            return R.drawable.suv_red;
        } else if( equipmentType.equalsIgnoreCase("CAR") && statusIdx == 3 ){
            return R.drawable.suv_orange;
        } else if( equipmentType.equalsIgnoreCase("CAR") && statusIdx == 4 ){
            if (ignitionOn) {
                return R.drawable.suv_green;
            } else {
                return R.drawable.suv_red;
            }
        } else if (equipmentType.equalsIgnoreCase("CAR")) {
            return R.drawable.suv_real;
        } else if ((equipmentType.equalsIgnoreCase("SCHOOL_VAN") || equipmentType.equalsIgnoreCase("SCHOOL_BUS")) && statusIdx == 1){
            return R.drawable.schoolbus_green;
        }else if( (equipmentType.equalsIgnoreCase("SCHOOL_VAN") || equipmentType.equalsIgnoreCase("SCHOOL_BUS")) && statusIdx == 2){
            return R.drawable.schoolbus_red;
        }else if( (equipmentType.equalsIgnoreCase("SCHOOL_VAN") || equipmentType.equalsIgnoreCase("SCHOOL_BUS")) && statusIdx == 3){
            return R.drawable.schoolbus_orange;
        }else if( (equipmentType.equalsIgnoreCase("SCHOOL_VAN") || equipmentType.equalsIgnoreCase("SCHOOL_BUS")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.schoolbus_green;
            } else {
                return R.drawable.schoolbus_red;
            }
        }else if (equipmentType.equalsIgnoreCase("SCHOOL_VAN") || equipmentType.equalsIgnoreCase("SCHOOL_BUS")) {
            // For school vehicles, a code outside 1 to 4 also gives the red icon, because this
            // type has no separate base icon.
            return R.drawable.schoolbus_red;
        }
        else if((equipmentType.equalsIgnoreCase("TRUCK") || equipmentType.equalsIgnoreCase("CONTAINER")) && statusIdx == 1){
            return R.drawable.truck_green;
        }else if( (equipmentType.equalsIgnoreCase("TRUCK") || equipmentType.equalsIgnoreCase("CONTAINER") )&& statusIdx == 2){
            return R.drawable.truck_red;
        }else if( (equipmentType.equalsIgnoreCase("TRUCK") || equipmentType.equalsIgnoreCase("CONTAINER") )&& statusIdx == 3){
            return R.drawable.truck_orange;
        }else if( (equipmentType.equalsIgnoreCase("TRUCK") || equipmentType.equalsIgnoreCase("CONTAINER")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.truck_green;
            } else {
                return R.drawable.truck_red;
            }
        }else if (equipmentType.equalsIgnoreCase("TRUCK") || equipmentType.equalsIgnoreCase("CONTAINER")) {
            return R.drawable.truck_real;
        }
        else if((equipmentType.equalsIgnoreCase("CAB") || equipmentType.equals("TAXI") )&& statusIdx == 1){
            return R.drawable.taxi_green;
        }else if( (equipmentType.equalsIgnoreCase("CAB") || equipmentType.equals("TAXI")) && statusIdx == 2){
            return R.drawable.taxi_red;
        }else if( (equipmentType.equalsIgnoreCase("CAB") || equipmentType.equals("TAXI")) && statusIdx == 3){
            return R.drawable.taxi_orange;
        }else if( (equipmentType.equalsIgnoreCase("CAB") || equipmentType.equals("TAXI")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.taxi_green;
            } else {
                return R.drawable.taxi_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("CAB") || equipmentType.equals("TAXI")) {
            return R.drawable.taxi_real;
        }
        else if( (equipmentType.equalsIgnoreCase("BIKE")) && statusIdx == 1){
            return R.drawable.bike_green;
        }else if( (equipmentType.equalsIgnoreCase("BIKE")) && statusIdx == 2){
            return R.drawable.bike_red;
        }else if( (equipmentType.equalsIgnoreCase("BIKE")) && statusIdx == 3){
            return R.drawable.bike_orange;
        }else if( (equipmentType.equalsIgnoreCase("BIKE")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.bike_green;
            } else {
                return R.drawable.bike_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("BIKE")) {
            return R.drawable.bike_real;
        }
        else if( (equipmentType.equals("CRANE")) && statusIdx == 1){
            return R.drawable.crane_green;
        }else if( (equipmentType.equalsIgnoreCase("CRANE")) && statusIdx == 2){
            return R.drawable.crane_red;
        }else if( (equipmentType.equalsIgnoreCase("CRANE")) && statusIdx == 3){
            return R.drawable.crane_orange;
        }else if( (equipmentType.equalsIgnoreCase("CRANE")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.crane_green;
            } else {
                return R.drawable.crane_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("CRANE")) {
            return R.drawable.crane_real;
        }
        else if( (equipmentType.equalsIgnoreCase("JCB")) && statusIdx == 1){
            return R.drawable.jcb_green;
        }else if( (equipmentType.equalsIgnoreCase("JCB")) && statusIdx == 2){
            return R.drawable.jcb_red;
        }else if( (equipmentType.equalsIgnoreCase("JCB")) && statusIdx == 3){
            return R.drawable.jcb_orange;
        }else if( (equipmentType.equalsIgnoreCase("JCB")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.jcb_green;
            } else {
                return R.drawable.jcb_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("JCB")) {
            return R.drawable.jcb_real;
        }
        else if( (equipmentType.equalsIgnoreCase("AMBULANCE")) && statusIdx == 1){
            return R.drawable.ambulance_green;
        }else if( (equipmentType.equalsIgnoreCase("AMBULANCE")) && statusIdx == 2){
            return R.drawable.ambulance_red;
        }
        else if( (equipmentType.equalsIgnoreCase("AMBULANCE")) && statusIdx == 3){
            // For AMBULANCE, code 3 gives the red icon, not an orange one.
            return R.drawable.ambulance_red;
        }else if( (equipmentType.equalsIgnoreCase("AMBULANCE")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.ambulance_green;
            } else {
                return R.drawable.ambulance_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("AMBULANCE")) {
            // For AMBULANCE, any other code also gives the red icon.
            return R.drawable.ambulance_red;
        }
        else if( (equipmentType.equalsIgnoreCase("POLICE_VAN")) && statusIdx == 1){
            return R.drawable.police_green;
        }else if( (equipmentType.equalsIgnoreCase("POLICE_VAN")) && statusIdx == 2){
            return R.drawable.police_red;
        }else if( (equipmentType.equalsIgnoreCase("POLICE_VAN")) & statusIdx == 3){
            return R.drawable.police_orange;
        }else if( (equipmentType.equalsIgnoreCase("POLICE_VAN")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.police_green;
            } else {
                return R.drawable.police_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("POLICE_VAN")) {
            return R.drawable.police_real;
        }
        else if( (equipmentType.equalsIgnoreCase("JEEP")) && statusIdx == 1){
            return R.drawable.jeep_green;
        }else if( (equipmentType.equalsIgnoreCase("JEEP")) && statusIdx == 2){
            return R.drawable.jeep_red;
        }else if( (equipmentType.equalsIgnoreCase("JEEP")) && statusIdx == 3){
            return R.drawable.jeep_orange;
        }else if( (equipmentType.equalsIgnoreCase("JEEP")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.jeep_green;
            } else {
                return R.drawable.jeep_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("JEEP")) {
            return R.drawable.jeep_real;
        }
        else if( (equipmentType.equalsIgnoreCase("SCOOTER")) && statusIdx == 1){
            return R.drawable.scooter_green;
        }else if( (equipmentType.equalsIgnoreCase("SCOOTER")) && statusIdx == 2){
            return R.drawable.scooter_red;
        }else if( (equipmentType.equalsIgnoreCase("SCOOTER")) && statusIdx == 3){
            return R.drawable.scooter_orange;
        }else if( (equipmentType.equalsIgnoreCase("SCOOTER")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.scooter_green;
            } else {
                return R.drawable.scooter_red;
            }
        }else if (equipmentType.equalsIgnoreCase("SCOOTER")) {
            return R.drawable.scooter_real;
        }
        else if( (equipmentType.equalsIgnoreCase("TANKER LORRY")) && statusIdx == 1){
            return R.drawable.tanker_green;
        }else if( (equipmentType.equalsIgnoreCase("TANKER LORRY")) && statusIdx == 2){
            return R.drawable.tanker_red;
        }else if( (equipmentType.equalsIgnoreCase("TANKER LORRY")) && statusIdx == 3){
            return R.drawable.tanker_orange;
        }else if( (equipmentType.equalsIgnoreCase("TANKER LORRY")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.tanker_green;
            } else {
                return R.drawable.tanker_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("TANKER LORRY")) {
            return R.drawable.tanker_real;
        }
        else if( (equipmentType.equalsIgnoreCase("COLD ROOM CONTAINER")) && statusIdx == 1){
            return R.drawable.cold_room_container_green;
        }else if( (equipmentType.equalsIgnoreCase("COLD ROOM CONTAINER")) && statusIdx == 2){
            return R.drawable.cold_room_container_red;
        }else if( (equipmentType.equalsIgnoreCase("COLD ROOM CONTAINER")) && statusIdx == 3){
            return R.drawable.cold_room_container_orange;
        }else if( (equipmentType.equalsIgnoreCase("COLD ROOM CONTAINER")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.cold_room_container_green;
            } else {
                return R.drawable.cold_room_container_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("COLD ROOM CONTAINER")) {
            return R.drawable.cold_room_container_real;
        }
        else if( (equipmentType.equalsIgnoreCase("CONCRETE MIXER")) && statusIdx == 1){
            return R.drawable.concrete_mixer_green;
        }else if( (equipmentType.equalsIgnoreCase("CONCRETE MIXER")) && statusIdx == 2){
            return R.drawable.concrete_mixer_red;
        }else if( (equipmentType.equalsIgnoreCase("CONCRETE MIXER")) && statusIdx == 3){
            return R.drawable.concrete_mixer_orange;
        }else if( (equipmentType.equalsIgnoreCase("CONCRETE MIXER")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.concrete_mixer_green;
            } else {
                return R.drawable.concrete_mixer_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("CONCRETE MIXER")) {
            return R.drawable.concrete_mixer_real;
        }
        else if( (equipmentType.equalsIgnoreCase("REFRIGERATOR TRUCK")) && statusIdx == 1){
            return R.drawable.refrigirator_truck_green;
        }else if( (equipmentType.equalsIgnoreCase("REFRIGERATOR TRUCK")) && statusIdx == 2){
            return R.drawable.refrigirator_truck_red;
        }else if( (equipmentType.equalsIgnoreCase("REFRIGERATOR TRUCK")) && statusIdx == 3){
            return R.drawable.refrigirator_truck_orange;
        }else if( (equipmentType.equalsIgnoreCase("REFRIGERATOR TRUCK")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.refrigirator_truck_green;
            } else {
                return R.drawable.refrigirator_truck_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("REFRIGERATOR TRUCK")) {
            // For REFRIGERATOR TRUCK, the base icon is a black variant.
            return R.drawable.refrigirator_truck_black;
        }
        else if((equipmentType.equalsIgnoreCase("BUS") || equipmentType.equalsIgnoreCase("TRAVEL BUS")) && statusIdx == 1){
            return R.drawable.travel_bus_green;
        }else if( (equipmentType.equalsIgnoreCase("BUS") || equipmentType.equalsIgnoreCase("TRAVEL BUS")) && statusIdx == 2){
            return R.drawable.travel_bus_red;
        }else if( (equipmentType.equalsIgnoreCase("BUS") || equipmentType.equalsIgnoreCase("TRAVEL BUS")) && statusIdx == 3){
            return R.drawable.travel_bus_orange;
        }else if( (equipmentType.equalsIgnoreCase("BUS") || equipmentType.equalsIgnoreCase("TRAVEL BUS")) && statusIdx == 4){
            if (ignitionOn) {
                return R.drawable.travel_bus_green;
            } else {
                return R.drawable.travel_bus_red;
            }
        }
        else if (equipmentType.equalsIgnoreCase("BUS") || equipmentType.equalsIgnoreCase("TRAVEL BUS")) {
            return R.drawable.travel_bus_black;
        }
        // Any type not named above, for example "VAN", gets the car base icon whatever the code.
        return R.drawable.suv_real;
    }

    /**
     * Looks up the device whose IMEI matches, ignoring case, and returns its relay stop command
     * for "engineOff" or its relay start command for "engineOn", trimmed. It returns "" when no
     * device matches or the command is neither value.
     */
    public static String getSMSCommand(UserLocalStore userLocalStore, String imei, String command) {
        String jsonStringDevices = userLocalStore.getJsonStringDevices();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type List<Device>, so Gson builds
        // Device objects instead of generic maps.
        ArrayList<Device> deviceArraylist = gson.fromJson(jsonStringDevices,new TypeToken<List<Device>>() {
        }.getType());
        for( int i=0; i<deviceArraylist.size(); i++ ){
            Device d = deviceArraylist.get(i);
            // The first device with a matching IMEI whose command branch applies decides the
            // result.
            if( d.getImei().equalsIgnoreCase(imei) ){
                // Command names are compared exactly, so "EngineOff" matches neither branch and
                // the loop moves on to later devices.
                if( command.equals("engineOff")){
                    return d.getRelay_stop_cmd().trim();
                }else if( command.equals("engineOn")) {
                    return d.getRelay_start_cmd().trim();
                }
            }
        }
        // An empty string means no matching device or command was found.
        return "";
    }

    /**
     * Returns the trimmed SIM phone number of the first device whose IMEI matches, ignoring case,
     * or "" when none does.
     */
    public static String getDeviceSimPhoneNumber(UserLocalStore userLocalStore, String imei) {
        String jsonStringDevices = userLocalStore.getJsonStringDevices();
        Gson gson = new Gson();
        ArrayList<Device> deviceArraylist = gson.fromJson(jsonStringDevices,new TypeToken<List<Device>>() {
        }.getType());
        for( int i=0; i<deviceArraylist.size(); i++ ){
            Device d = deviceArraylist.get(i);
            if( d.getImei().equalsIgnoreCase(imei) ){
                return d.getSimPhoneNumber().trim();
            }
        }
        return "";
    }
/**
 * Returns the first device whose IMEI matches, ignoring case, after parsing the whole stored list
 * again.
 */
public static Device getDeviceByimei(UserLocalStore userLocalStore, String imei) {
    String jsonStringDevices = userLocalStore.getJsonStringDevices();
    Gson gson = new Gson();
    ArrayList<Device> deviceArraylist = gson.fromJson(jsonStringDevices,new TypeToken<List<Device>>() {
    }.getType());
    for( int i=0; i<deviceArraylist.size(); i++ ){
        Device d = deviceArraylist.get(i);
        if( d.getImei().equalsIgnoreCase(imei) ){
            return d;
        }
    }
    // When nothing matches, a new default Device is returned instead of null, so callers cannot
    // tell "not found" from a null check.
    return new Device();
}

    /**
     * Top-view counterpart of getResourceIdFromEquipmentType, used for live tracking. It uses the
     * same codes: 1 green, 2 red, 3 orange, 4 by ignitionOn, and anything else the base icon. A null
     * or empty type is treated as CAR, and the first matching branch wins.
     */
    public static int getLiveTrackingIcon(String equipmentType, boolean ignitionOn, int statusIdx) {
        // The same call details go to both standard output and logcat on each call.
        System.out.println("Type is : "+equipmentType+" ignition status : "+ignitionOn+" idex : "+statusIdx);
        Log.d(TAG, "EquipmentType: " + equipmentType + ", ignition : " + ignitionOn);

        if (equipmentType == null || equipmentType.isEmpty()) {
            equipmentType = "CAR";
        }
if (equipmentType.equalsIgnoreCase("CAR")&& statusIdx==1) {

    // This chain is tested top to bottom and the first match wins, like the side-view method, but
    // it returns top-view icons.
    return R.mipmap.ic_top_car_green;

}

else if (equipmentType.equalsIgnoreCase("CAR") && statusIdx==2) {

    return R.mipmap.ic_top_car_red;

} //orange

else if (equipmentType.equalsIgnoreCase("CAR") && statusIdx==3) {

    return R.mipmap.ic_top_car_orange;

}// ignition 4

else if (equipmentType.equalsIgnoreCase("CAR") && statusIdx==4) {

    if(ignitionOn) {

        return R.mipmap.ic_top_car_green;

    } else {

        return R.mipmap.ic_top_car_red;

    }

}

else if (equipmentType.equalsIgnoreCase("CAR")) {

    return R.mipmap.ic_top_car_real;

}

else if ((equipmentType.equalsIgnoreCase("BUS") || equipmentType.equalsIgnoreCase("SCHOOL_BUS"))&& statusIdx==1) {

    // Here BUS is grouped with SCHOOL_BUS, so "BUS" never reaches the TRAVEL BUS branches further
    // down.
    return R.mipmap.schoolbus_green;

}

else if ((equipmentType.equalsIgnoreCase("BUS") || equipmentType.equalsIgnoreCase("SCHOOL_BUS"))&& statusIdx==2) {

    return R.mipmap.schoolbus_red;

}

else if ((equipmentType.equalsIgnoreCase("BUS") || equipmentType.equalsIgnoreCase("SCHOOL_BUS"))&& statusIdx==3) {

    return R.mipmap.schoolbus_orange;

}

else if ((equipmentType.equalsIgnoreCase("BUS") || equipmentType.equalsIgnoreCase("SCHOOL_BUS"))&& statusIdx==4) {

    if(ignitionOn) {

        return R.mipmap.schoolbus_green;

    } else {

        return R.mipmap.schoolbus_red;

    }

}

 else if (equipmentType.equalsIgnoreCase("BUS") || equipmentType.equalsIgnoreCase("SCHOOL_BUS")) {

    // For BUS and SCHOOL_BUS, a code outside 1 to 4 gives the red icon.
    return R.mipmap.schoolbus_red;

}

else if ((equipmentType.equalsIgnoreCase("TRUCK") || equipmentType.equalsIgnoreCase("CONTAINER"))&& statusIdx==1) {

    return R.mipmap.truck_green;

}

else if ((equipmentType.equalsIgnoreCase("TRUCK") || equipmentType.equalsIgnoreCase("CONTAINER"))&& statusIdx==2) {

    return R.mipmap.truck_red;

}

else if ((equipmentType.equalsIgnoreCase("TRUCK") || equipmentType.equalsIgnoreCase("CONTAINER"))&& statusIdx==3) {

    return R.mipmap.truck_orange;

} else if ((equipmentType.equalsIgnoreCase("TRUCK") || equipmentType.equalsIgnoreCase("CONTAINER"))&& statusIdx==4) {

    if(ignitionOn) {

        return R.mipmap.truck_green;

    } else {

        return R.mipmap.truck_red;

    }

} else if (equipmentType.equalsIgnoreCase("TRUCK") || equipmentType.equalsIgnoreCase("CONTAINER")) {

    // For TRUCK and CONTAINER, the base icon is a black variant, where the side-view method uses a
    // "real" one.
    return R.mipmap.truck_black;

}

else if ((equipmentType.equalsIgnoreCase("CAB") || equipmentType.equals("TAXI"))&& statusIdx==1) {

				// CAB is compared ignoring case and TAXI exactly, as in the side-view method, so
				// only uppercase "TAXI" reaches this group.
				return R.mipmap.taxi_green;

			}

			else if ((equipmentType.equalsIgnoreCase("CAB") || equipmentType.equals("TAXI"))&& statusIdx==2) {

				return R.mipmap.taxi_red;

			}

			else if ((equipmentType.equalsIgnoreCase("CAB") || equipmentType.equals("TAXI"))&& statusIdx==3) {

				return R.mipmap.taxi_orange;

			}

			else if ((equipmentType.equalsIgnoreCase("CAB") || equipmentType.equals("TAXI"))&& statusIdx==4) {

				if(ignitionOn) {

					return R.drawable.taxi_green;

				} else {

					return R.mipmap.taxi_red;

				}

			}

			else if (equipmentType.equalsIgnoreCase("CAB") || equipmentType.equals("TAXI")) {

				return R.mipmap.taxi_black;

			}

			else if (equipmentType.equalsIgnoreCase("BIKE")&& statusIdx==1) {

				return R.mipmap.ic_top_bike_green;

			}
			else if (equipmentType.equalsIgnoreCase("BIKE")&& statusIdx==2) {

				return R.mipmap.ic_top_bike_red;

			}

			else if (equipmentType.equalsIgnoreCase("BIKE")&& statusIdx==3) {

				return R.mipmap.ic_top_bike_orange;

			}

			else if (equipmentType.equalsIgnoreCase("BIKE")&& statusIdx==4) {

				if(ignitionOn) {

					return R.drawable.bike_green;

				} else {

					return R.mipmap.ic_top_bike_red;

				}

			}

			else if (equipmentType.equalsIgnoreCase("BIKE")) {

				return R.mipmap.ic_top_bike_real;

			}

			else if (equipmentType.equalsIgnoreCase("JCB")&& statusIdx==1) {

				return R.mipmap.jcb_green;

			}

			else if (equipmentType.equalsIgnoreCase("JCB")&& statusIdx==2) {

				return R.mipmap.jcb_red;

			}


			else if (equipmentType.equalsIgnoreCase("JCB")&& statusIdx==3) {

				return R.mipmap.jsb_orange;

			}

			else if (equipmentType.equalsIgnoreCase("JCB")&& statusIdx==4) {

				if(ignitionOn) {

					return R.mipmap.jcb_green;

				} else {

					return R.mipmap.jcb_red;

				}

			}

			else if (equipmentType.equalsIgnoreCase("JCB")) {

				return R.mipmap.jcb_black;

			}

			else if (equipmentType.equalsIgnoreCase("AMBULANCE")&& statusIdx==1) {

				return R.mipmap.ambulance_green;

			}

			else if (equipmentType.equalsIgnoreCase("AMBULANCE")&& statusIdx==2) {

				return R.mipmap.ambulance_red;

			}

			else if (equipmentType.equalsIgnoreCase("AMBULANCE")&& statusIdx==3) {

				// For AMBULANCE, code 3 gives the red icon.
				return R.mipmap.ambulance_red;

			}

			else if (equipmentType.equalsIgnoreCase("AMBULANCE")&& statusIdx==4) {

				if(ignitionOn) {

					return R.mipmap.ambulance_green;

				} else {

					return R.mipmap.ambulance_red;

				}

			}

			else if (equipmentType.equalsIgnoreCase("AMBULANCE")) {

				return R.mipmap.ambulance_black;

			}

			else if (equipmentType.equalsIgnoreCase("JEEP")&& statusIdx==1) {

				return R.mipmap.jeep_green;

			}

			else if (equipmentType.equalsIgnoreCase("JEEP")&& statusIdx==2) {

				return R.mipmap.jeep_red;

			}
			else if (equipmentType.equalsIgnoreCase("JEEP")&& statusIdx==3) {

				return R.mipmap.jeep_orange;

			}

			else if (equipmentType.equalsIgnoreCase("JEEP")&& statusIdx==4) {

				if(ignitionOn) {

					return R.mipmap.jeep_green;

				} else {

					return R.mipmap.jeep_red;

				}

			}

			else if (equipmentType.equalsIgnoreCase("JEEP")) {

				return R.mipmap.jeep_black;

			}

			else if (equipmentType.equalsIgnoreCase("SCOOTER")&& statusIdx==1) {

				return R.mipmap.scooter_green;

			}

			else if (equipmentType.equalsIgnoreCase("SCOOTER")&& statusIdx==2) {

				return R.mipmap.scooter_red;

			}

			else if (equipmentType.equalsIgnoreCase("SCOOTER")&& statusIdx==3) {

				return R.mipmap.scooter_orange;

			}

			else if (equipmentType.equalsIgnoreCase("SCOOTER")&& statusIdx==4) {

				if(ignitionOn) {

					return R.mipmap.scooter_green;

				} else {

					return R.mipmap.scooter_red;

				}

			}

			else if (equipmentType.equalsIgnoreCase("SCOOTER")) {

				return R.mipmap.scooter_black;

			}

			else if (equipmentType.equalsIgnoreCase("TANKER LORRY")&& statusIdx==1) {

				return R.mipmap.tanker_green;

			}

			else if (equipmentType.equalsIgnoreCase("TANKER LORRY")&& statusIdx==2) {

				return R.mipmap.tanker_red;

			}

			else if (equipmentType.equalsIgnoreCase("TANKER LORRY")&& statusIdx==3) {

				return R.mipmap.tanker_orange;

			}

			else if (equipmentType.equalsIgnoreCase("TANKER LORRY")&& statusIdx==4) {

				if(ignitionOn) {

					return R.mipmap.tanker_green;

				} else {

					return R.mipmap.tanker_red;

				}

			}

			else if (equipmentType.equalsIgnoreCase("TANKER LORRY")) {

				return R.mipmap.tanker_black;

			}
		 else if (equipmentType.equalsIgnoreCase("COLD ROOM CONTAINER")&& statusIdx==1) {

			return R.mipmap.ic_top_cold_room_container_green;

		}

		else if (equipmentType.equalsIgnoreCase("COLD ROOM CONTAINER")&& statusIdx==2) {

			return R.mipmap.ic_top_cold_room_container_red;

		}

		else if (equipmentType.equalsIgnoreCase("COLD ROOM CONTAINER")&& statusIdx==3) {

			return R.mipmap.ic_top_cold_room_container_orange;

		}

		else if (equipmentType.equalsIgnoreCase("COLD ROOM CONTAINER")&& statusIdx==4) {

			if(ignitionOn) {

				return R.drawable.cold_room_container_green;

			} else {

				return R.mipmap.ic_top_cold_room_container_red;

			}

		}

		else if (equipmentType.equalsIgnoreCase("COLD ROOM CONTAINER")) {

			return R.mipmap.ic_top_cold_room_container_black;

		}

			else if (equipmentType.equalsIgnoreCase("CONCRETE MIXER")&& statusIdx==1) {

				return R.mipmap.ic_top_concrete_mixer_green;

			}

			else if (equipmentType.equalsIgnoreCase("CONCRETE MIXER")&& statusIdx==2) {

				return R.mipmap.ic_top_concrete_mixer_red;

			}
			else if (equipmentType.equalsIgnoreCase("CONCRETE MIXER")&& statusIdx==3) {

				// For CONCRETE MIXER, code 3 gives the red icon.
				return R.mipmap.ic_top_concrete_mixer_red;

			}

			else if (equipmentType.equalsIgnoreCase("CONCRETE MIXER")&& statusIdx==4) {
if(ignitionOn) {
    return R.mipmap.ic_top_concrete_mixer_green;
}
else return R.mipmap.ic_top_concrete_mixer_red;

			}

			else if (equipmentType.equalsIgnoreCase("CONCRETE MIXER")) {

				return R.mipmap.ic_top_concrete_mixer_black;

			}


			else if (equipmentType.equalsIgnoreCase("REFRIGERATOR TRUCK")&& statusIdx==1) {

				return R.mipmap.ic_top_refrigirator_truck_green;

			}

		else if (equipmentType.equalsIgnoreCase("REFRIGERATOR TRUCK")&& statusIdx==2) {

			return R.mipmap.ic_top_refrigirator_truck_red;

		}


		else if (equipmentType.equalsIgnoreCase("REFRIGERATOR TRUCK")&& statusIdx==3) {

			return R.mipmap.ic_top_refrigirator_truck_orangre;

		}

		else if (equipmentType.equalsIgnoreCase("REFRIGERATOR TRUCK")&& statusIdx==4) {

			if(ignitionOn) {

				return R.mipmap.ic_top_refrigirator_truck_green;

			} else {

				return R.mipmap.ic_top_refrigirator_truck_red;

			}

		}

		else if (equipmentType.equalsIgnoreCase("REFRIGERATOR TRUCK")) {

			return R.mipmap.ic_top_refrigirator_truck_black;

		}
		else if (equipmentType.equalsIgnoreCase("TRAVEL BUS")&& statusIdx==1) {

				// Only the exact words "TRAVEL BUS" (any case) reach this group, because BUS was
				// taken by the school-bus branches above.
				return R.mipmap.ic_top_ravel_bus_green;

			}

			else if (equipmentType.equalsIgnoreCase("TRAVEL BUS")&& statusIdx==2) {

				return R.mipmap.ic_top_travel_bus_red;

			}

			else if (equipmentType.equalsIgnoreCase("TRAVEL BUS")&& statusIdx==3) {

				return R.mipmap.ic_top_travel_bus_orange;

			}

			else if (equipmentType.equalsIgnoreCase("TRAVEL BUS")&& statusIdx==4) {

				if(ignitionOn) {

					return R.mipmap.ic_top_ravel_bus_green;

				} else {

					return R.mipmap.ic_top_travel_bus_red;

				}

			}

			else if (equipmentType.equalsIgnoreCase("TRAVEL BUS")) {

				return R.mipmap.ic_top_ravel_bus_black;

			}
		else {

				// Types with no branch in this chain, such as SCHOOL_VAN or CRANE, get the car
				// side-view drawable whatever the code.
				return R.drawable.suv_real;

			}

		}

	
	/**
	 * Exposes MIN_SPEED_MLIMIT_KPH (3 km/h) to other classes.
	 */
	public static double getMinSpeedMlimitKph(){
        return MIN_SPEED_MLIMIT_KPH;
    }
	
	/**
	 * True only when every bit of feature is set in flags. For example flags 0b1011 with feature
	 * 0b0011 gives 3 == 3, so true, and with feature 0b0100 gives 0 ≠ 4, so false. A feature of 0
	 * always gives true.
	 */
	public static boolean isFeatureEnabled(long flags, long feature){
        return ((flags & feature) == feature);
    }
}
