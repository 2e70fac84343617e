/* Stand-in for the Baidu map SDK's map layer (see BMapManager); nothing is drawn. */
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView view, boolean shadow) {
	}

	public boolean onTap(GeoPoint point, MapView view) {
		return false;
	}
}
