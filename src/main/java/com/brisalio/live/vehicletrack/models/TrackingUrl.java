package com.brisalio.live.vehicletrack.models;

/**
 * A request for a shareable tracking link: which vehicle, from when (yyyy-MM-dd HH:mm) and for how
 * many seconds, and who gets the link. ServerRequests reads the fields directly.
 */
public class TrackingUrl {
    public String imei;
    public String vehicleName;
    public String starttime;
    public long trackingSeconds;
    public String trackingSecondsDesc;
    public String title;
    public String mobileList;
    public String emailList;
}
