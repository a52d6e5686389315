/*
 * Central constants: server endpoint URLs built from one host name, refresh and timeout values,
 * API result codes, and integer codes for fuel modes, access flags and home screen boxes. The host
 * is read once, when the class is initialised, from the system property vehicletrack.server, with
 * a built-in default; every URL below is derived from it.
 */
package com.brisalio.live.vehicletrack;

public class Constants {
    /**
     * Static fields initialise in source order, so this must stay above BASE_URL and the other
     * URLs; moved below them, those would be built with "null" as the host. Setting the property
     * after the class loads has no effect.
     */
    private static final String SERVER_IP_ADDRESS = System.getProperty("vehicletrack.server", "203.0.113.10");
    static final String BASE_URL = "http://" + SERVER_IP_ADDRESS + "/tracking/api/mobile/v1/";
    private static final String BASE_URL_FORGOT_PASSWORD = "http://" + SERVER_IP_ADDRESS + "/tracking/api/";

    static final int ONE_SECOND_MILLS = 1000;
    static final String POST_LOGIN_API = BASE_URL + "login";
    static final String POST_RESET_PASSWORD_API = BASE_URL + "reset_password";
    static final String POST_FCM_REGISTER_API = BASE_URL + "fcm_register";
    static final String POST_ENABLE_DISABLE_ALERT_API = BASE_URL + "alert_enable_disable";
    static final String POST_ENABLE_DISABLE_WHATSAPP_API = BASE_URL + "whatsapp_enable_disable";
    static final String POST_LOCK_UNLOCK_API = BASE_URL + "lockUnlock";
    static final String POST_START_STOP_API = BASE_URL + "startStop";
    static final String POST_USER_PROFILE = BASE_URL + "user";
    static final String POST_UPDATE_DISPLAY_NAME_API = BASE_URL + "updateUserDisplayName";
    static final String POST_UPDATE_VEHICLE_NAME_API = BASE_URL + "updateVehicleName";
    static final String POST_DELETE_DRIVER_API = BASE_URL + "deleteDriver";
    static final String POST_ADD_OR_EDIT_DRIVER_API = BASE_URL + "addEditDriver";
    static final String POST_SAVE_ALERT_API = BASE_URL + "alertSave";
    static final String POST_TRACKING_URL_API = BASE_URL + "getTrackingUrl";
    static final String GET_DEVICE_LOCATIONS_API = BASE_URL + "devices";
    static final String GET_ALERTS_API = BASE_URL + "alerts";
    static final String GET_DEVICE_LIVE_LOCATION_API = BASE_URL + "live";

    static final String GET_TRIP_SUMMARY_REPORT_API = BASE_URL + "tripSummaryReport";
    static final String GET_DAILY_REPORT_EVENTS_API = BASE_URL + "dailyReport";
    static final String GET_EVENT_HISTORY_API = BASE_URL + "map";
    static final String GET_DAILY_EVENTS_API = BASE_URL + "today/events";
    static final String GET_MAINTENANCE_ITEM_LIST_API = BASE_URL + "maintenance_item_list";

    static final String MAINTENANCE_ITEM_ADD = BASE_URL + "maintenance_item_add";
    static final String MAINTENANCE_STATE = BASE_URL + "maintenance_states";
    static final String MAINTENANCE_INSURANCE_COMPANIES = BASE_URL + "maintenance_insurance_companies";
    static final String MAINTENANCE_ITEM_EDIT = BASE_URL + "maintenance_item_edit";
    /**
     * Unlike the other endpoints, this one ends with a slash, so whatever is appended becomes its
     * last path segment.
     */
    static final String MAINTENANCE_ITEM_ENABLE = BASE_URL + "maintenance_item_enable/";

    /**
     * Built on the shorter base, without the mobile/v1 segments.
     */
    static final String RESET_USER_PASSWORD = BASE_URL_FORGOT_PASSWORD + "reset_user_password"; // Resetting User Password
    /**
     * AppVersionFragment appends a user or manager id and ".png" to this prefix.
     */
    static final String LOGO_URL = "http://" + SERVER_IP_ADDRESS + "/tracking/storage/logos/";  // For getting organization logo

    static final int LIVE_MAP_REFRESH_INTERVAL = 30000;

    static final int START_API_CALL_REFRESH_DIFF_SECONDS = 60;
    static final int MIN_API_HIT_SYNC_SECONDS = 15;

    /**
     * Unlike its neighbours, this field is not final, so any code can change it at runtime.
     */
    public static int API_HIT_DIFF = 60;
    public static final int RETROFIT_CONNECTION_TIMEOUT = 1;
    public static final int UPLOAD_WINDOW_HOUR = 3; // In hours
    public final static int ACCESS_ENABLED = 1;
    public final static int ACCESS_DISABLED = 0;

    public final static int API_SUCCESS = 1;
    public final static int API_FAILED = 0;
    public final static String API_RESULT_IS_INVALID_PASSWORD = "Invalid Password";

    /**
     * These access values, like ENABLE_VEHICLE_MAINTENANCE_MENU, ENABLE_VEHICLE_TEMPERATURE and
     * the long values below, are each a single power of two, so each occupies one bit and several
     * can be combined with bitwise OR.
     */
    public static final int ANDROID_TRIP_CALCULATION_ACCESS = 64;
    public static final int ANDROID_STOP_VEHICLE_ACCESS = 128;
    public static final int ANDROID_BIKE_APP_ACCESS = 256;

    public static final int CHARGING_STATUS = 2;

    public static final int CONNECTION_WRITE_TIMEOUT = 15;
    public static final int CONNECTION_READ_TIMEOUT = 30;

    public static final int PROFILE_API_HIT_DIFF = 1800;
    public static final int ON_DEMAND_REFRESH_DEVICE_API_HIT_DIFF = 30;

    public static final int APP_USAGE_UPLOAD_INTERVAL = 82800;
    public static final int APP_USAGE_UPLOAD_TASK_REST_HOUR = 3; // In Hours

    public static final int IS_TRIP_ACTIVATED = 1;

    /**
     * Fuel modes are consecutive codes from 0 to 3.
     */
    public static final int FUEL_DISABLED = 0;
    public static final int FUEL_DEVICE_VALUE = 1;
    public static final int FUEL_CALCULATED_VALUE = 2;
    public static final int FUEL_AVG_VALUE = 3;

    public static final int ENABLE_VEHICLE_MAINTENANCE_MENU = 8192;
    public static final int ENABLE_VEHICLE_TEMPERATURE = 65536;

    // Different Views Items List

    public static CharSequence[] startPage = {
            "Vehicle Summary", "Dashboard", "Live Tracking", "Reports", "URL Tracking",};

    public static final long ENABLE_LOCK_VEHICLE = 2048;
    public static final long ENABLE_RELAY_START_STOP_SMS = 64;
    public static final long TERMINFO_RELAY_CONNECTED = 16384;

    /**
     * 4 * 60 gives 240 minutes, or four hours, for each of these three thresholds.
     */
    public static final int MIN_HELPME_MINUTES = 4 * 60; // In Minutes
    public static final int MIN_POWER_CUT_MINUTES = 4 * 60; // In Minutes
    public static final int MIN_LOW_BATTERY_MINUTES = 4 * 60; // In Minutes

    /**
     * 8 * 60 gives 480 minutes.
     */
    public static final int MIN_LAST_ADDRESS_INFO_LABEL_MINUTES = 8 * 60; // In Minutes

    // Login Info + Summary ACTIVITIES BOX COUNTS
    static final String TODAYS_ODO = "todaysOdo";
    static final String AC_KMS = "ac_kms";
    static final String ENGINE_ON = "engineOn";
    static final String ENGINE_OFF = "engineOff";

    static final String TRIP_REPORT = "tripreport";
    static final int RELAY_MAX_SPEED_LIMIT = 10;
    /**
     * 60 * 60 * 6 is 21600 seconds.
     */
    static final int SIX_HOURS_SECONDS = 60 * 60 * 6;
//    HOMEBOX COMMANDS
    static final int TOTAL_COUNT_BOX = 0;
    /**
     * The box codes cover 0 to 7 with each value used once, so they stay distinct keys even though
     * 5 and 6 are declared out of order.
     */
    static final int MOVING_COUNT_BOX = 1;
    static final int IDLE_COUNT_BOX = 2;
    static final int WAITING_COUNT_BOX = 3;
    static final int NO_GPS_COUNT_BOX = 4;
    static final int PROFILE_BOX = 6;
    static final int IN_ACTIVE_COUNT_BOX = 5;
    static final int NOTIFICATION_BOX = 7;

}
