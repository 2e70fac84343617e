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
	public void onGetNetworkState(int arg0) {
		 Log.e(LocationService.TAG,"==== onGetNetworkState arg0 = " + arg0);
		 // The state code is only logged; the toast depends on a fresh connectivity check.
		 if(!ToastUtil.isNetworkAvailable(owner.context)){
 			ToastUtil.showToast("无可用网络连接",owner.context);
 		}
	}

	@Override
	public void onGetPermissionState(int arg0) {
		Log.e(LocationService.TAG,"==== onGetPermissionState arg0 = " + arg0);
		// Every permission callback is reported as missing permission, whatever arg0 holds.
		owner.notifyStatus("应用程序缺少权限", LocationService.STATUS_NO_PERMISSION, true);
	}
}
