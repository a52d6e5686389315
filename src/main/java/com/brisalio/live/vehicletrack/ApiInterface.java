/*
 * Empty interface that declares no methods, constants or nested types.
 */
package com.brisalio.live.vehicletrack;

public interface ApiInterface {}
