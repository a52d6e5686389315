/*
 * Holds one vehicle's state as parsed from the devices or live reply and hands it out through
 * getters. Only vehicleName and featuresAllowed can be changed after parsing. Three getters (imei,
 * device type, device model) turn an absent value into an empty string, so callers can compare or
 * join them without a null check. Every other String getter returns null when its key was missing,
 * and numeric fields stay at 0. isIgnitionOn is the one derived value, computed from acc_status.
 */
package com.brisalio.live.vehicletrack.models;

/**
 * One vehicle as the devices and live replies describe it. Gson fills it, so the field names are
 * the server's JSON keys. The fleet-wide *_count fields are read from the first vehicle of the
 * devices reply.
 */
public class Device {
    /**
     * Read through getImei, which never returns null.
     */
    private String imei;
    private String vehicleName;
    private String status;
    private int status_idx;
    private String address;
    private double todaysODO;
    private double odometer;
    private long featuresAllowed;
    private long lastHelpMeTime;
    /**
     * Only the value 1 means ignition on for isIgnitionOn. Any other value reads as off, including
     * the 0 left when the key is absent.
     */
    private int acc_status;
    private int gsmSignal;
    private int isDeviceBatteryCharging;
    private String d1_name;
    private String d1_0_on_or_off;
    private String d1_1_on_or_off;
    private double d1_todays_on_odo;
    private int d1_status;
    private String d1_0_description;
    private String d1_1_description;
    private String equipmentType;
    /**
     * Kept beside the text timestamp; this class never derives one from the other, so each depends
     * only on what the server sent.
     */
    private long unix_timestamp;
    private String timestamp;
    private String temperatureUnit;
    private String temp1Label;
    private String temp2Label;
    private String temp3Label;
    private String temp4Label;
    /**
     * The four readings pair with temp1Label to temp4Label by number. A reading whose key is
     * absent stays 0.0, which looks the same as a real zero reading.
     */
    private float temperature1;
    private float temperature2;
    private float temperature3;
    private float temperature4;
    private long todaysMovingTimeSeconds;
    private long todaysIdleTimeSeconds;
    private String driverName;
    private String driverMobile;
    private double lat;
    private double lng;
    private double lastLat;
    private double lastLng;
    /**
     * Heading and speed are floats straight from the reply, with no unit conversion here.
     */
    private float heading;
    private float speed;
    private String deviceType;
    private String deviceModel;
    /**
     * The raw number from the reply; this class neither checks nor splits it.
     */
    private long terminalInfo;
    private String relay_start_cmd;
    private String relay_stop_cmd;
    private String simPhoneNumber;
    /**
     * Fleet-wide totals. The class comment says they are read from the first vehicle of the
     * devices reply only, so reading them from any other element is not what this model is used
     * for.
     */
    private int moving_count;
    private int idle_count;
    private int waiting_count;
    private int nogps_count;
    private int inactive_count;

    /**
     * Maps null to "", so a reply without an imei key still yields a usable string. For example, a
     * missing key gives "" where imei.equals(...) would otherwise throw.
     */
    public String getImei() {
        return imei == null ? "" : imei;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getStatus() {
        return status;
    }

    public int getStatus_idx() {
        return status_idx;
    }

    public String getAddress() {
        return address;
    }

    public double getTodaysODO() {
        return todaysODO;
    }

    public double getOdometer() {
        return odometer;
    }

    public long getFeaturesAllowed() {
        return featuresAllowed;
    }

    public void setFeaturesAllowed(long featuresAllowed) {
        this.featuresAllowed = featuresAllowed;
    }

    public long getLastHelpMeTime() {
        return lastHelpMeTime;
    }

    public int getAcc_status() {
        return acc_status;
    }

    public int getGsmSignal() {
        return gsmSignal;
    }

    public int getIsDeviceBatteryCharging() {
        return isDeviceBatteryCharging;
    }

    public String getD1_name() {
        return d1_name;
    }

    public String getD1_0_on_or_off() {
        return d1_0_on_or_off;
    }

    public String getD1_1_on_or_off() {
        return d1_1_on_or_off;
    }

    public double getD1_todays_on_odo() {
        return d1_todays_on_odo;
    }

    public int getD1_status() {
        return d1_status;
    }

    public String getD1_0_description() {
        return d1_0_description;
    }

    public String getD1_1_description() {
        return d1_1_description;
    }

    public String getEquipmentType() {
        return equipmentType;
    }

    /**
     * Derived on every call rather than stored. For example, acc_status 1 gives true, while 0 or 2
     * gives false.
     */
    public boolean isIgnitionOn() {
        return acc_status == 1;
    }

    public long getUnix_timestamp() {
        return unix_timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTemperatureUnit() {
        return temperatureUnit;
    }

    public String getTemp1Label() {
        return temp1Label;
    }

    public String getTemp2Label() {
        return temp2Label;
    }

    public String getTemp3Label() {
        return temp3Label;
    }

    public String getTemp4Label() {
        return temp4Label;
    }

    public float getTemperature1() {
        return temperature1;
    }

    public float getTemperature2() {
        return temperature2;
    }

    public float getTemperature3() {
        return temperature3;
    }

    public float getTemperature4() {
        return temperature4;
    }

    public long getTodaysMovingTimeSeconds() {
        return todaysMovingTimeSeconds;
    }

    public long getTodaysIdleTimeSeconds() {
        return todaysIdleTimeSeconds;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverMobile() {
        return driverMobile;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getLastLat() {
        return lastLat;
    }

    public double getLastLng() {
        return lastLng;
    }

    public float getHeading() {
        return heading;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Like getImei, maps null to "" so callers can compare the type without a null check.
     */
    public String getDeviceType() {
        return deviceType == null ? "" : deviceType;
    }

    /**
     * Maps null to "" in the same way as getDeviceType.
     */
    public String getDeviceModel() {
        return deviceModel == null ? "" : deviceModel;
    }

    public long getTerminalInfo() {
        return terminalInfo;
    }

    public String getRelay_start_cmd() {
        return relay_start_cmd;
    }

    public String getRelay_stop_cmd() {
        return relay_stop_cmd;
    }

    public String getSimPhoneNumber() {
        return simPhoneNumber;
    }

    public int getMoving_count() {
        return moving_count;
    }

    public int getIdle_count() {
        return idle_count;
    }

    public int getWaiting_count() {
        return waiting_count;
    }

    public int getNogps_count() {
        return nogps_count;
    }

    public int getInactive_count() {
        return inactive_count;
    }
}
