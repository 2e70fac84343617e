/*
 * Stand-in for the Baidu map SDK's my-location layer (see BMapManager): hands on to the device's
 * android.location.LocationManager; the runnables given to runOnFirstFix run on the first fix, at
 * once when a fix is already known.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
	private final LocationManager manager;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private Location fix;
	private boolean enabled;

	/**
	 * The view is ignored and draw stays Overlay's empty one, so no position marker appears,
	 * unlike the SDK's layer, which draws the device's location.
	 */
	public MyLocationOverlay(Context context, MapView view) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		if (!enabled) {
			enabled = true;
			for (String provider : PROVIDERS) {
				if (manager.isProviderEnabled(provider)) {
					Location last = manager.getLastKnownLocation(provider);
					if (fix == null && last != null) {
						onLocationChanged(last);
					}
					manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				}
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		enabled = false;
		manager.removeUpdates(this);
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}

	public GeoPoint getMyLocation() {
		return fix == null ? null
				: new GeoPoint((int) (fix.getLatitude() * 1e6), (int) (fix.getLongitude() * 1e6));
	}

	public boolean runOnFirstFix(Runnable runnable) {
		if (fix != null) {
			runnable.run();
		} else {
			firstFixRunnables.add(runnable);
		}
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		fix = location;
		for (Runnable runnable : firstFixRunnables) {
			runnable.run();
		}
		firstFixRunnables.clear();
	}
}
