/*
 * Callback interface whose done method receives one Device object.
 */
package com.brisalio.live.vehicletrack;

import com.brisalio.live.vehicletrack.models.Device;

public interface DeviceObjCallBack {
    void done(Device device);
}
