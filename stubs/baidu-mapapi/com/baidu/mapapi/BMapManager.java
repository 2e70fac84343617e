/*
 * Stand-in for the Baidu map SDK (package com.baidu.mapapi), which no registry serves: only the
 * members the app calls. The key is not checked; location hands on to the device.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final Context context;
	private MKLocationManager locationManager;

	public BMapManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public MKLocationManager getLocationManager() {
		if (locationManager == null) {
			locationManager = new MKLocationManager(context);
		}
		return locationManager;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	/**
	 * destroy does nothing here, whereas the SDK's destroy releases the map engine.
	 */
	public void destroy() {
	}
}
