/*
 * Pairs a map point of interest with its distance from the current location, so that a list of
 * these sorts nearest first. The distance is taken once in the constructor from LocationInfo's
 * current point, so later location changes do not reorder existing items.
 */
package com.android.callcenter;

import com.android.callcenter.data.LocationInfo;
import com.android.callcenter.location.LocationService;
import com.baidu.mapapi.MKPoiInfo;

class PoiDistanceItem implements Comparable {

    final CallCenterActivity activity;
    public MKPoiInfo poiInfo;
    private float distance;

    public PoiDistanceItem(CallCenterActivity activity, MKPoiInfo poiInfo) {
        this.activity = activity;
        this.poiInfo = poiInfo;
        LocationInfo locationInfo = LocationInfo.getInstance();
        distance = LocationService.distance(poiInfo.pt, locationInfo.getGeoPoint());
    }

    public int compareTo(Object obj) {
        PoiDistanceItem other = (PoiDistanceItem) obj;
        // For example, 120 against 80 gives 1, so the item at 80 comes first in an ascending sort.
        return distance < other.distance ? -1 : distance > other.distance ? 1 : 0;
    }
}
