/*
 * Marker layer that holds OverlayItems built from geographic points and shows one popup view over
 * the focused item. setItems rebuilds the list and calls populate, which reads the items back
 * through size and createItem. focusItem and selectItem set the focused index. The overlay
 * registers itself as its own focus listener, so onFocusChanged moves the popup onto the item's
 * point and shows it. The popup view must already be a child of the map view with
 * MapView.LayoutParams.
 */
package com.android.callcenter.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * point of interests layer, used to display nearby places
 * 
 *
 */

public class PoiOverlay extends ItemizedOverlay implements ItemizedOverlay.OnFocusChangeListener {

	private Context context = null;
	private List items = new ArrayList();  // OverlayItem entries
	private MapView mapView = null;
	private View popupView = null;
	private MapController mapController = null;
	
	private Drawable marker = null;
	
	private int layoutXOffset = 0;
	private int layoutYOffset = -30;
	
	/**
	 * constructor
	 * @param marker drawable used for the items
	 */
	public PoiOverlay(Context context, Drawable marker, MapView mapView, View popupView, MapController mapController) {
		
		// The marker is bounded so that its bottom centre sits on each item's point.
		super(ItemizedOverlay.boundCenterBottom(marker));
		this.context = context;
		this.marker = marker;
		
		this.setOnFocusChangeListener(this);
		this.mapView = mapView;
		this.popupView = popupView;
		this.mapController = mapController;
		
		// The popup offsets come from the marker bounds. The y offset is minus the marker height,
		// so for a marker 30 pixels tall the popup sits 30 pixels above the point, over the top of
		// the marker.
		layoutXOffset = this.marker.getBounds().centerX();
		layoutYOffset = -this.marker.getBounds().height();
		
		Log.i("MyItemizedOverlay", "mnLayoutXOffset = " + layoutXOffset);
		Log.i("MyItemizedOverlay", "mnLayoutYOffset = " + layoutYOffset);
		
		// populate runs once here with no items, and every later change to the items or the focus
		// populates again.
		populate();
	}
	
	/**
	  * Selects the item at the given index; a negative index only clears the focus
	  */
	public void selectItem(int index)
	{
		this.setLastFocusedIndex(index);
		
		// A negative index only clears the focus, and onTap is never called with it.
		if (index >= 0)
			onTap(index);
		
		populate();
	}
	
	public void setItems(List geoList) {
		// Old items and focus are dropped first, so index 0 refers to the first new point. A null
		// list leaves the overlay empty without populating again.
		items.clear();
		
		this.setLastFocusedIndex(-1);
		
		if (geoList != null) {
			int count = geoList.size();
			
			for (int i=0; i<count; ++i) {
				// Items carry no title or snippet text.
				OverlayItem item = new OverlayItem((GeoPoint)geoList.get(i), "", "");
				items.add(item);
			}
			
			populate();
		}
	}
	
	/**
	  * Show the point at the specified index 
	 * @param index position of the item in the overlay item list
	 */
	public void focusItem(int index) {
		setLastFocusedIndex(index);
		
		onTap(index);
		
		populate();
	}
	
	/**
	 * create overlay item at the specified position
	 * @param i index of point of interest
	 * @return point of interests
	 */
	@Override
	protected OverlayItem createItem(int i) {
		
		// populate calls this for each index below size().
		return (OverlayItem)items.get(i);
		
	}
	
	/**
	 * draw overlay 
	 */
	@Override
	public void draw(Canvas canvas, MapView view, boolean shadow) {
		super.draw(canvas, view, shadow);
	}
	
	@Override
	public void onFocusChanged(ItemizedOverlay overlay, OverlayItem item) {
		
		Log.d("MyItemizedOverlay", "item focus changed!");
		
		// A null item, as when focus is cleared, leaves the popup as it is; PopupClickListener
		// hides the popup itself.
		if (item != null) {
			
			Log.i("MyItemizedOverlay", "centerX : " + marker.getBounds().centerX() +
					" centerY : " + marker.getBounds().centerY());
			
			Log.i("MyItemizedOverlay", "height = " + marker.getBounds().height());
			
			// The cast works because initPopup added the popup with MapView.LayoutParams. Setting
			// point anchors the popup to the item on the map.
			MapView.LayoutParams params = (MapView.LayoutParams)popupView.getLayoutParams();
			params.x = layoutXOffset;
			params.y = layoutYOffset;
			params.point = item.getPoint();
			
			mapView.updateViewLayout(popupView, params);
			popupView.setVisibility(View.VISIBLE);

		}
	}
	
	@Override
	protected boolean onTap(int i) {
		return super.onTap(i);
	}
	
	@Override
	public boolean onTap(GeoPoint point, MapView view) {
		return super.onTap(point, view);
	}
	
	@Override
	public int size() {
		return items.size();
	}
	
}
