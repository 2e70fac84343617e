/*
 * Stand-in for the Baidu map SDK's projection (see BMapManager): screen pixels from the map's
 * centre and zoom, 256 pixels for the whole world at zoom 0 (a plain equirectangular scale).
 */
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private final MapView view;

	Projection(MapView view) {
		this.view = view;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = view.center == null ? point : view.center;
		double pixelsPerDegree = 256 * Math.pow(2, view.zoom) / 360.0;
		out.x = view.getWidth() / 2 + (int) Math.round(
				(point.getLongitudeE6() - center.getLongitudeE6()) / 1e6 * pixelsPerDegree);
		out.y = view.getHeight() / 2 - (int) Math.round(
				(point.getLatitudeE6() - center.getLatitudeE6()) / 1e6 * pixelsPerDegree);
		return out;
	}
}
