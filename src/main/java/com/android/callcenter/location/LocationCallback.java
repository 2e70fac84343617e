package com.android.callcenter.location;

import android.location.Location;

/**
 * Implement to receive location data from the LocationService.
 *
 * <br><br> Delivers an Android location object when a location update
 * arrives.  (See <code>startLocating()</code>)
 */
public interface LocationCallback {
    /**
     * Called on every fix from either provider, not once per startLocating.
     */
    void onLocation(Location location);
}
