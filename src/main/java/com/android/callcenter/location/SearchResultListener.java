/*
 * Receives Baidu search results for the MKSearch created in LocationService.initSearch. Only the
 * address and POI results are handled. Each one cancels the pending timeout, sets the owner's done
 * flag so that a late timeout message sees the request as finished, and then reports success with
 * the data, or a failure, through the owner's callbacks. The bus, driving, transit and walking
 * callbacks have empty bodies.
 */
package com.android.callcenter.location;

import android.util.Log;

import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;

/** 
 * Receives the results of Baidu search requests
 */  
class SearchResultListener implements MKSearchListener {

    final LocationService owner;

    SearchResultListener(LocationService svc) {
        owner = svc;
    }

	@Override
	public void onGetAddrResult(MKAddrInfo addrInfo, int error) {
		Log.i(LocationService.TAG,"=====MKAddrInfo ==== MKAddrInfo" + addrInfo + " error = " + error + "=========");
		owner.cancelTimeout();
        owner.addressResolved = true;
        // An error of 0 counts as success; any other value reports STATUS_GEOCODE_FAILED with
        // error true, and the address is not passed on.
        if (error == 0){
            owner.notifyStatus("获取当前位置成功", LocationService.STATUS_GEOCODE_OK, false);
            owner.notifyAddress(addrInfo);
        } else {
            owner.notifyStatus("获取当前位置失败", LocationService.STATUS_GEOCODE_FAILED, true);
        }
	}

	@Override
	public void onGetBusDetailResult(MKBusLineResult result, int error) {
	}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {

	}

	@Override
	public void onGetPoiResult(MKPoiResult result, int type, int error) {
		Log.i(LocationService.TAG,"========onGetPoiResult=== MKPoiResult = " + result + "===error = " + error);
		// As with the address result, this clears every pending what-3 timeout, including one
		// scheduled for locating or geocoding.
		owner.cancelTimeout();
		owner.poiSearchDone = true;
        // The type is passed unchanged to PoiCallback.
        if (error == 0){
            owner.notifyStatus("查询周边位置成功", LocationService.STATUS_POI_OK, false);
			Log.i(LocationService.TAG,"==============call RaiseOnGetPoiResultListener============");
			owner.notifyPoiResult(result,type);
        } else {
            owner.notifyStatus("查询周边位置失败", LocationService.STATUS_POI_FAILED, true);
        }
	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {

	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {

	}

}
