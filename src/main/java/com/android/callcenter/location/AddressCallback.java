package com.android.callcenter.location;

import com.baidu.mapapi.MKAddrInfo;

/**
 * Implement to receive address data from the LocationService.
 *
 * <br><br> Delivers a Baidu address object when an address has
 * been located.  (See <code>reverseGeocode(Location)</code>)
 */
public interface AddressCallback {
    /**
     * Called only when reverse geocoding reports error code 0.
     */
    void onAddress(MKAddrInfo addressInfo);

}
