/*
 * Package-private callback whose done method receives the returned User object.
 */
package com.brisalio.live.vehicletrack;

interface GetUserCallback {
    void done(User returnedUser);

}
