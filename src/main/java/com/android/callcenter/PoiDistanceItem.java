package com.android.callcenter;

import com.android.callcenter.data.LocationInfo;
import com.android.callcenter.location.LocationService;
import com.baidu.mapapi.MKPoiInfo;

class PoiDistanceItem implements Comparable {

    final CallCenterActivity activity;
    public MKPoiInfo poiInfo;
    private float distance;

    public PoiDistanceItem(CallCenterActivity activitycallcenteractivity, MKPoiInfo mkpoiinfo) {
        activity = activitycallcenteractivity;
        poiInfo = null;
        distance = 0.0F;
        poiInfo = mkpoiinfo;
        LocationInfo locationinfo = LocationInfo.getInstance();
        distance = LocationService.distance(mkpoiinfo.pt, locationinfo.getGeoPoint());
    }

    public int compareTo(Object obj) {
        PoiDistanceItem poidistanceitem = (PoiDistanceItem) obj;
        return distance < poidistanceitem.distance ? -1 : distance > poidistanceitem.distance ? 1 : 0;
    }
}
