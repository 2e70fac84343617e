/* Stand-in for the Baidu map SDK's map screen base class (see BMapManager). */
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	public boolean initMapActivity(BMapManager manager) {
		return manager != null;
	}

	protected boolean isLocationDisplayed() {
		return false;
	}

	protected abstract boolean isRouteDisplayed();
}
