/*
 * Runs once on the first location fix. It pans the map to the current location, then posts message
 * 0 to the activity's handler 10 milliseconds later so that MapHandler shows the nearby place.
 */
package com.android.callcenter.map;

import android.os.Message;

/**
 * runs on the first location fix of the call_center_map activity
 * 
 */
class LocationRunnable implements Runnable {
	
	final CallCenterMapActivity activity;
	
	LocationRunnable(CallCenterMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		
		activity.mapController.animateTo(activity.locationOverlay.getMyLocation());
		Message msg = activity.handler.obtainMessage();
		msg.what = 0;
		
		activity.handler.sendMessageDelayed(msg, 10);
	}

}
