/* Stand-in for the Baidu map SDK's map controller (see BMapManager): moves the view's centre and zoom. */
package com.baidu.mapapi;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void setZoom(int zoom) {
		view.zoom = zoom;
	}

	public void setCenter(GeoPoint point) {
		view.center = point;
	}

	/**
	 * animateTo only sets the centre, with no animation, whereas the SDK's controller pans the map
	 * there over time.
	 */
	public void animateTo(GeoPoint point) {
		view.center = point;
	}
}
