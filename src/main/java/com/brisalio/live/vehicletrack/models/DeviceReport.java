package com.brisalio.live.vehicletrack.models;

/**
 * One row of the dailyReport reply: a day's value (datetime, data_value) for the daily report
 * types, or one trip (index, start and end, distance, duration) for the trip report.
 */
public class DeviceReport {
    private String vehicleName;
    private String datetime;
    private String data_value;
    private String index;
    private String startTime;
    private String endTime;
    private String startAddress;
    private String endAddress;
    private String driveDistance;
    private String driveDuration;

    public String getVehicleName() {
        return vehicleName;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getData_value() {
        return data_value;
    }

    public String getIndex() {
        return index;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public String getDriveDistance() {
        return driveDistance;
    }

    public String getDriveDuration() {
        return driveDuration;
    }
}
