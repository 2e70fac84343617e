/* Stand-in for the Baidu map SDK's marked point (see BMapManager). */
package com.baidu.mapapi;

public class OverlayItem {
	private final GeoPoint point;

	/**
	 * title and snippet are dropped here, while the SDK's item keeps them for getTitle and
	 * getSnippet.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
