/*
 * Callback interface whose done method receives one int return code.
 */
package com.brisalio.live.vehicletrack;

public interface GetAlertsCallBack {
    void done(int returnCode);
}
