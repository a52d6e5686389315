/*
 * Callback with one method that receives the integer result code of an API call.
 */
package com.brisalio.live.vehicletrack;

public interface ApiCallBack {

    void done(int retCode);
}
