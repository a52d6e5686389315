package com.brisalio.live.vehicletrack.models;

/**
 * A name and code pair shown in a bottom sheet list; also the element of the maintenance_states
 * and maintenance_insurance_companies replies.
 */
public class BottomSheetItem {
    private String name;
    private String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
