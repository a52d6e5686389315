package com.brisalio.live.vehicletrack.models;

/**
 * One history point of the map reply. timestamp is in epoch seconds, distance in metres from the
 * previous point, odometer in km; d1_status is the text for the digital input's state.
 */
public class EventHistory {
    private String imei;
    private double lat;
    private double lng;
    private String datetime;
    private long timestamp;
    private int acc_status;
    private float speed;
    private double odometer;
    private double distance;
    private int icon_heading_idx;
    private String d1_status;
    private String address;

    public String getImei() {
        return imei;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getDatetime() {
        return datetime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getAcc_status() {
        return acc_status;
    }

    public float getSpeed() {
        return speed;
    }

    public double getOdometer() {
        return odometer;
    }

    public double getDistance() {
        return distance;
    }

    public int getIcon_heading_idx() {
        return icon_heading_idx;
    }

    public String getD1_status() {
        return d1_status;
    }

    public String getAddress() {
        return address;
    }
}
