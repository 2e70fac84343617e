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
	public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
		Log.i(LocationService.TAG,"=====MKAddrInfo ==== MKAddrInfo" + arg0 + " arg1 = " + arg1 + "=========");
		// Any result, success or failure, ends the request; the flag is set before notifying.
		owner.cancelTimeout();
        owner.addressResolved = true;
        // Error code 0 means success; only then is the address delivered.
        if (arg1 == 0){
            owner.notifyStatus("获取当前位置成功", LocationService.STATUS_GEOCODE_OK, false);
            owner.notifyAddress(arg0);
        } else {
            owner.notifyStatus("获取当前位置失败", LocationService.STATUS_GEOCODE_FAILED, true);
        }
	}

	/**
	 * The route and bus callbacks are required by the interface but unused.
	 */
	@Override
	public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
	}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {

	}

	@Override
	public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
		Log.i(LocationService.TAG,"========onGetPoiResult=== MKPoiResult = " + arg0 + "===arg2 = " + arg2);
		owner.cancelTimeout();
		owner.poiSearchDone = true;
        // arg2 is the error code; arg1 is passed unchanged to PoiCallback as the type.
        if (arg2 == 0){
            owner.notifyStatus("查询周边位置成功", LocationService.STATUS_POI_OK, false);
			Log.i(LocationService.TAG,"==============call RaiseOnGetPoiResultListener============");
			owner.notifyPoiResult(arg0,arg1);
        } else {
            owner.notifyStatus("查询周边位置失败", LocationService.STATUS_POI_FAILED, true);
        }
	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {

	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {

	}

}
