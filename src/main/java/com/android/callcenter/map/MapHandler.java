/*
 * Handles the map activity's messages. For message 0 it reads the shared LocationInfo place and
 * passes it first to showPoiInfo, which sets the popup text, then to showNearbyPois, which places
 * and focuses the marker. Other codes go to the base Handler.
 */
package com.android.callcenter.map;

import android.os.Handler;
import android.os.Message;

import com.android.callcenter.data.LocationInfo;
import com.baidu.mapapi.MKPoiInfo;

/**
 * handler used by call center map activity
 */
class MapHandler extends Handler {

	final CallCenterMapActivity activity;
	
	MapHandler(CallCenterMapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		switch (msg.what) {
		case 0: // show nearby point of interest
		{
			LocationInfo info = LocationInfo.getInstance();
			MKPoiInfo poi = info.getPoiInfo();
			
			activity.showPoiInfo(poi);
			activity.showNearbyPois(poi);
		}
			break;
			
		default:
			super.handleMessage(msg);
			break;
		}
	}

}
