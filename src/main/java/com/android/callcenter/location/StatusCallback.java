package com.android.callcenter.location;

/**
 * Implement to receive status messages from the LocationService.
 *
 * <br><br> Delivers status changes.  Useful for displaying the current
 * service status to a user.  (See <code>reverseGeocode(Location)</code>)
 */
public interface StatusCallback {

    /**
     * errorCode is a request type while a request runs, otherwise a STATUS_ constant.
     */
    void onStatus(String reason, int errorCode, boolean error);
}
