/*
 * Device-data callback; DashboardFragment compares its code with Constants.API_SUCCESS.
 */
package com.brisalio.live.vehicletrack;

public interface GetDeviceDataCallBack {
    void done(int returnCode);
}
