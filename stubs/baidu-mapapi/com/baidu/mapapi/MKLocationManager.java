/*
 * Stand-in for the Baidu map SDK's location manager (see BMapManager): hands on to the device's
 * android.location.LocationManager. Provider 0 is GPS, 1 the network; requestLocationUpdates
 * listens to the provider last enabled.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MKLocationManager {
	private final LocationManager manager;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private String provider = LocationManager.GPS_PROVIDER;

	MKLocationManager(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableProvider(int type) {
		provider = type == 0 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		return manager.isProviderEnabled(provider);
	}

	public void requestLocationUpdates(final LocationListener listener) {
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, forward);
		manager.requestLocationUpdates(provider, 0, 0, forward, Looper.getMainLooper());
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener forward = listeners.remove(listener);
		if (forward != null) {
			manager.removeUpdates(forward);
		}
	}
}
