/*
 * Handles location updates registered by LocationService.startLocating: a null location is logged
 * and shown as a toast, while a real one ends the pending timeout, marks success and reaches the
 * client first as a status, then as a location.
 */
package com.android.callcenter.location;

import android.location.Location;
import android.util.Log;

import com.android.callcenter.update.ToastUtil;
import com.baidu.mapapi.LocationListener;

/**
 * Process location change events
 */
class LocationChangeListener implements LocationListener {

    final LocationService owner;

    LocationChangeListener(LocationService svc) {
        owner = svc;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(LocationService.TAG,"=====location = " + location + "==========");
        if (location == null) {
            String tips = "======定位位置无效==== location = null";
            Log.i(LocationService.TAG,tips);
            ToastUtil.showToast(tips,owner.context);
            return;
        }
        // removeMessages(3) clears every pending timeout, not just the one for locating.
        owner.cancelTimeout();
        owner.locationSucceeded = true;
        owner.notifyStatus("定位成功", LocationService.STATUS_LOCATION_OK, false);
        owner.notifyLocation(location);
    }
}
