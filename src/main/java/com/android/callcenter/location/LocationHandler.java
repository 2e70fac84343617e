/*
 * Runs request timeouts for LocationService: scheduleTimeout posts a message with what 3 and the
 * request type in arg1, delayed 30 seconds, and cancelTimeout removes it. On delivery the owner's
 * done flag for that request type decides the failure reason and status code.
 */
package com.android.callcenter.location;

import android.os.Handler;
import android.os.Message;

/**
 * Handles request timeouts
 */
class LocationHandler extends Handler {

    final LocationService owner;

    LocationHandler(LocationService svc) {
        // The no-argument Handler constructor binds to the creating thread's Looper, so
        // LocationService must be built on a thread that has one, such as the main thread.
        super();
        owner = svc;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            default:
                super.handleMessage(msg);
                break;
            case 3:
                String errorReason = null;
                int errorCode = 0;
                // Example: a LOCATION timeout while locationSucceeded is still false yields "定位失败"
                // with STATUS_LOCATION_FAILED.
                switch (msg.arg1) {
                    case LocationService.LOCATION:
                        if (!owner.locationSucceeded){
                            errorReason = "定位失败";
                            errorCode = LocationService.STATUS_LOCATION_FAILED;
                        }
                        break;
                    case LocationService.REVERSEGEOCODE:
                        if (!owner.addressResolved){
                            errorReason = "获取当前位置失败";
                            errorCode = LocationService.STATUS_GEOCODE_FAILED;
                        }
                        break;
                    case LocationService.POIMULTISEARCHNEARBY:
                        if (!owner.poiSearchDone){
                            errorReason = "查询周边位置失败";
                            errorCode = LocationService.STATUS_POI_FAILED;
                        }
                        break;
                    case LocationService.GETPOIINFO:
                        if (!owner.infoQueryDone){
                            errorReason = "查询位置信息失败";
                            errorCode = LocationService.STATUS_POI_INFO_FAILED;
                        }
                        break;
                }
                owner.notifyStatus(errorReason, errorCode, true);
                break;
        }
    }
}
