package com.brisalio.live.vehicletrack;

public interface MaintenanceCallBack {

    /**
     * Callers parse response as JSON with a "message" key only when status is 1.
     */
    void done(int status,String response);
}
