/*
 * Stand-in for the Baidu map SDK's search (see BMapManager). Geocoding and nearby search are a
 * server there; here they work on the small places file beside this class (city, address, name,
 * latitude, longitude, tab-separated). Results reach the listener later, on the main thread.
 */
package com.baidu.mapapi;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MKSearch {
	/** Farthest a fix may be from a place for reverse geocoding to name its address, in metres. */
	private static final float GEOCODE_RADIUS = 3000;
	private static final int ERROR_NOT_FOUND = 100;

	private static List<String[]> places;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public int reverseGeocode(final GeoPoint point) {
		String[] nearest = null;
		float best = GEOCODE_RADIUS;
		for (String[] place : places()) {
			float d = distance(point, place);
			if (d <= best) {
				best = d;
				nearest = place;
			}
		}
		// If every listed place is farther than GEOCODE_RADIUS, the listener gets a null result
		// with ERROR_NOT_FOUND, whereas the SDK geocodes any point its map data covers.
		final MKAddrInfo info = nearest == null ? null : new MKAddrInfo();
		if (info != null) {
			info.strAddr = nearest[1];
			info.addressComponents.city = nearest[0];
			info.geoPt = point;
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onGetAddrResult(info, info == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int poiMultiSearchNearBy(String[] keys, GeoPoint point, int radius) {
		final MKPoiResult result = new MKPoiResult();
		int found = 0;
		for (String key : keys) {
			MKPoiResult keyResult = new MKPoiResult();
			for (String[] place : places()) {
				// A place matches when its name contains the keyword as a plain substring, unlike
				// the SDK's server-side keyword search.
				if (place[2].contains(key) && distance(point, place) <= radius) {
					MKPoiInfo info = new MKPoiInfo();
					info.city = place[0];
					info.name = place[2];
					info.pt = new GeoPoint(toE6(place[3]), toE6(place[4]));
					keyResult.getAllPoi().add(info);
					found++;
				}
			}
			result.getMultiPoiResult().add(keyResult);
		}
		final int error = found == 0 ? ERROR_NOT_FOUND : 0;
		handler.post(new Runnable() {
			public void run() {
				listener.onGetPoiResult(error == 0 ? result : null, 0, error);
			}
		});
		return 0;
	}

	private static int toE6(String degrees) {
		return (int) (Double.parseDouble(degrees) * 1e6);
	}

	private static float distance(GeoPoint point, String[] place) {
		float[] result = new float[1];
		Location.distanceBetween(point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6,
				Double.parseDouble(place[3]), Double.parseDouble(place[4]), result);
		return result[0];
	}

	private static synchronized List<String[]> places() {
		if (places == null) {
			places = new ArrayList<String[]>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					MKSearch.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.trim().isEmpty()) {
						places.add(line.split("\t"));
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("places.txt unreadable", e);
			}
		}
		return places;
	}
}
