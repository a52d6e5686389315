/*
 * Callback interface whose done method receives one int return code.
 */
package com.brisalio.live.vehicletrack;

public interface GetDailyEventsCallBack {

    void done(int returnCode);
}
