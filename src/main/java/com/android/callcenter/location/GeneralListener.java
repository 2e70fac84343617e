/*
 * Receives Baidu map-manager callbacks for one LocationService, logs each state, and passes
 * problems on through the owner's context and notifyStatus.
 */
package com.android.callcenter.location;

import android.util.Log;

import com.android.callcenter.update.ToastUtil;
import com.baidu.mapapi.MKGeneralListener;

class GeneralListener implements MKGeneralListener {

    final LocationService owner;

    GeneralListener(LocationService svc) {
        owner = svc;
    }

	@Override
	public void onGetNetworkState(int state) {
		 Log.e(LocationService.TAG,"==== onGetNetworkState state = " + state);
		 // The state value is only logged; the toast depends solely on
		 // ToastUtil.isNetworkAvailable returning false for the owner's current context.
		 if(!ToastUtil.isNetworkAvailable(owner.context)){
 			ToastUtil.showToast("无可用网络连接",owner.context);
 		}
	}

	@Override
	public void onGetPermissionState(int state) {
		Log.e(LocationService.TAG,"==== onGetPermissionState state = " + state);
		// Every permission callback is reported as missing permission, whatever the state.
		owner.notifyStatus("应用程序缺少权限", LocationService.STATUS_NO_PERMISSION, true);
	}
}
