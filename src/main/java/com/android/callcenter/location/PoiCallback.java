package com.android.callcenter.location;

import com.baidu.mapapi.MKPoiResult;

/**
 * Implement to receive poi data from the LocationService.
 *
 * <br><br> Delivers a Baidu poi object when a poi search has
 * finished.  (See <code>poiSearchNearBy(String[], GeoPoint, int)</code>)
 */
public interface PoiCallback {
    /**
     * The type value is passed unchanged from the search result callback.
     */
    void onPoi(MKPoiResult poiResult,int type);
}
