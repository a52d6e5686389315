/*
 * Carries one maintenance reminder with read-only values: every field is private and has only a
 * getter, so nothing can be changed after the reply or Java deserialization has filled them. The
 * maintenance form and list read them to show or edit the reminder.
 */
package com.brisalio.live.vehicletrack.models;

import java.io.Serializable;

/**
 * One maintenance reminder of a vehicle (maintenance_item_list reply). Dates are dd-MMM-yyyy;
 * enabled is 1 or 0. Serializable so it can travel in a fragment's arguments.
 */
public class VehicleMaintenanceItem implements Serializable {
    private int id;
    private String imei;
    private String vehicleName;
    private String title;
    private String shortName;
    private String state;
    private String company;
    private String startTimeDate;
    private String endTimeDate;
    /**
     * A whole number of kilometres. Picking "2000 Kms" in the form ends up as 2000 on the server.
     */
    private int afterKms;
    /**
     * A whole number of hours. The picker entry "720 Hour(1 Month) " ends up as 720.
     */
    private int startIgnitionHours;
    private String notifyMobiles;
    /**
     * An int, not a boolean: 1 is on and 0 is off. Turning a list row's switch off is expected to
     * store 0 on the server.
     */
    private int enabled;

    public int getId() {
        return id;
    }

    public String getImei() {
        return imei;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public String getTitle() {
        return title;
    }

    public String getShortName() {
        return shortName;
    }

    public String getState() {
        return state;
    }

    public String getCompany() {
        return company;
    }

    public String getStartTimeDate() {
        return startTimeDate;
    }

    public String getEndTimeDate() {
        return endTimeDate;
    }

    public int getAfterKms() {
        return afterKms;
    }

    public int getStartIgnitionHours() {
        return startIgnitionHours;
    }

    public String getNotifyMobiles() {
        return notifyMobiles;
    }

    public int getEnabled() {
        return enabled;
    }
}
