/*
 * Serves as a clustering item for one map marker. It holds a fixed position and the title,
 * snippet, heading, speed, ignition flag and device shown with that marker, and it works out the
 * label for a device's D1 input.
 */
package com.brisalio.live.vehicletrack;

import com.brisalio.live.vehicletrack.models.Device;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyItem implements ClusterItem {
    private final LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private float heading;
    private float speed;
    private boolean acc_status;
    Device dev=null;
    /**
     * Position-only marker: the title, snippet and device stay null, heading and speed are 0, and
     * ignition is off.
     */
    public MyItem(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    public MyItem(double lat, double lng, String title, String snippet,boolean acc_status, float angle,float speed, Device device) {
        mPosition = new LatLng(lat, lng);
        mTitle = title;
        mSnippet = snippet;
        this.acc_status=acc_status;
        heading=angle;
        this.speed=speed;
        dev=device;

    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public float getHeading()
    {
        return heading;
    }

    public float getSpeed()
    {
        return speed;
    }
    public boolean isIgnitionOn()
    {
        return acc_status;
    }

    public Device getDeviceObject()
    {
        return dev;
    }

    /**
     * Returns "" unless the D1 name is set and both state labels are non-empty. Status 0 uses the
     * D1_0 label and description, and status 1 uses the D1_1 ones. The description is returned
     * when that label equals "on" or "of" in any case. For example, status 1 with the D1_1 label
     * "ON" returns the D1_1 description, while status 2 or a label of "x" returns "".
     */
    public String getD1Status(Device currentDevice) {
        String d1Status = "";

        if(currentDevice.getD1_name() != null && !currentDevice.getD1_name().isEmpty() &&
                !currentDevice.getD1_0_on_or_off().isEmpty() && !currentDevice.getD1_1_on_or_off().isEmpty()) {

            // check ON or OFF wire
            if(currentDevice.getD1_status() == 0 && currentDevice.getD1_0_on_or_off().equalsIgnoreCase("of")) {
                d1Status = currentDevice.getD1_0_description();
            }
            else if(currentDevice.getD1_status() == 1 && currentDevice.getD1_1_on_or_off().equalsIgnoreCase("of")) {
                d1Status = currentDevice.getD1_1_description();
            }

            if(currentDevice.getD1_status() == 1 && currentDevice.getD1_1_on_or_off().equalsIgnoreCase("on")) {
                d1Status = currentDevice.getD1_1_description();
            } else if(currentDevice.getD1_status() == 0 && currentDevice.getD1_0_on_or_off().equalsIgnoreCase("on")) {
                d1Status = currentDevice.getD1_0_description();
            }
        }
        return d1Status;
    }
}
