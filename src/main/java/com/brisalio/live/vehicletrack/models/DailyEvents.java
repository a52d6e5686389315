package com.brisalio.live.vehicletrack.models;

/**
 * One event of a vehicle's day (today/events reply). event_time is in epoch seconds.
 */
public class DailyEvents {
    private String event_name;
    private String address;
    private long event_time;
    private String vehicleName;

    public String getEvent_name() {
        return event_name;
    }

    public String getAddress() {
        return address;
    }

    public long getEvent_time() {
        return event_time;
    }

    public String getVehicleName() {
        return vehicleName;
    }
}
