/*
 * Holds the app's last known position as a shared singleton: a raw Location fix, the Baidu address
 * looked up for it, and a chosen point of interest. Setting a new fix drops the address, so
 * getCity never returns the city of an older fix.
 */
package com.android.callcenter.data;

import android.location.Location;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKPoiInfo;

public class LocationInfo {
	private static LocationInfo instance = null;

	private Location location = null;
	private MKAddrInfo addressInfo = null;
	private MKPoiInfo poiInfo = null;
	private boolean enabled = true;

	private LocationInfo() {
	}

	public static synchronized LocationInfo getInstance() {
		if (null == instance) {
			instance = new LocationInfo();
		}

		return instance;
	}

	public void setLocation(Location location) {
		this.location = location;
		this.addressInfo = null;
	}

	public void setAddressInfo(MKAddrInfo addressInfo) {
		this.addressInfo = addressInfo;
	}

	public void setPoiInfo(MKPoiInfo poiInfo) {
		this.poiInfo = poiInfo;
	}

	public boolean hasLocation() {
		return (location != null);
	}

	public GeoPoint getGeoPoint() {
		GeoPoint geoPoint = null;

		if (location != null) {
			// A Baidu GeoPoint takes integer micro-degrees, so a latitude of 39.915 becomes
			// 39915000. The raw fix is preferred over the address point.
			geoPoint = new GeoPoint((int) (location.getLatitude() * 1e6),
					(int) (location.getLongitude() * 1e6));
		} else if (addressInfo != null) {
			geoPoint = addressInfo.geoPt;
		}

		return geoPoint;
	}

	public String getAddress() {
		return addressInfo.strAddr;
	}

	public MKPoiInfo getPoiInfo() {
		return poiInfo;
	}

	public String getCity() {
		return (addressInfo == null) ? null : addressInfo.addressComponents.city;
	}
}
