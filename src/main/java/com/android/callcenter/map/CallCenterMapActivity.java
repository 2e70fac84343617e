/*
 * Shows a map centred on the stored location, with a compass-enabled own-location layer, a marker
 * layer for a nearby place and a popup that names it. onCreate sets up the title bar and address
 * line, then calls initMap, initPopup and initPoiOverlay in that order, because each later step
 * uses views or controllers made by an earlier one. When the location layer gets its first fix, a
 * LocationRunnable pans the map and posts message 0 to MapHandler. MapHandler then passes the
 * place from LocationInfo to showPoiInfo and showNearbyPois. The listeners and helpers read the
 * package-private fields directly.
 */
package com.android.callcenter.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.callcenter.R;
import com.android.callcenter.location.LocationService;
import com.android.callcenter.data.LocationInfo;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * 点滴召车地图主界面<br>
 * <ul>
 * <li>点滴召车地图显示，包括中心点地址以及附近兴趣点</li>
 * </ul>
 *
 */

public class CallCenterMapActivity extends MapActivity {
	
	private LocationService locationService = null;
	
	private MapView mapView = null;

	MapController mapController = null;
	
	MyLocationOverlay locationOverlay = null;

	View popupView = null;
	
	private Point pixelPoint = null;
	
	PoiOverlay poiOverlay = null;
	
	/**
	 * message handler
	 */
	Handler handler = new MapHandler(this);
	
	/**
	 * initialize map related objects
	 */
	private void initMap() {
		
		// initialize map manager
		locationService = LocationService.getInstance(this);
		// The map manager is shared through LocationService, so the key is read from resources and
		// applied only on the first initialisation.
		if (!locationService.isInitialized()) {
			
			String key = getResources().getString(R.string.BDMAP_KEY);
			locationService.initMap(key);
			
		}
        
		// Binds this activity to the shared map manager, so it needs the manager set up just
		// above.
		super.initMapActivity(locationService.getMapManager());
        
        mapView = (MapView)findViewById(R.id.mapView);
        
        mapView.preLoad();
        mapView.setBuiltInZoomControls(true);
        mapView.setDrawOverlayWhenZooming(true);
        
        // initialize the controller of the map view
        mapController = mapView.getController();
        
        // initialize location overlay
        locationOverlay = new MyLocationOverlay(this, mapView);
        locationOverlay.enableCompass();
        locationOverlay.enableMyLocation();
        
        // The first fix runs LocationRunnable, which starts the chain that shows the nearby place
        // popup.
        locationOverlay.runOnFirstFix(new LocationRunnable(this));
        
        // set map display level
        mapController.setZoom(15);
        
        LocationInfo location = LocationInfo.getInstance();

        // The map starts at the stored location until a live fix arrives and the runnable pans to
        // it.
        mapController.setCenter(location.getGeoPoint());
        
        // add to map view
        mapView.getOverlays().add(locationOverlay);
	}
	
    /**
     * show nearby point of interests around map center
     * @param poi point of interests
     */
	void showNearbyPois(MKPoiInfo poi) {
		
		// A null place leaves the overlay and the popup unchanged.
		if (poi != null) {
			List<GeoPoint> points = new ArrayList<GeoPoint>();
			
			points.add(poi.pt);
			// Replaces any earlier items with this single point, so focusing size minus one (index
			// 0 here) selects it, and the overlay's focus listener then shows the popup.
			poiOverlay.setItems(points);
			
			//show pop up
			poiOverlay.focusItem(points.size() - 1);
		}
	}
	
    /**
     * initialize pop-up representing top nearby point of interest
     */
    private void initPopup() {

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        popupView = inflater.inflate(R.layout.popup_view_layout, null);
        
        MapView.LayoutParams params = new MapView.LayoutParams(
        		MapView.LayoutParams.WRAP_CONTENT, 
        		MapView.LayoutParams.WRAP_CONTENT,
        		null,  
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); // bottom center alignment
        
        // The popup is added with MapView.LayoutParams, and PoiOverlay later casts its layout
        // params to that type to move it onto the focused item.
        mapView.addView(popupView, params);

        // Stays hidden until an overlay item gains focus.
        popupView.setVisibility(View.GONE);

        popupView.setOnClickListener(new PopupClickListener(this));

    }
    
	/**
	 * draw nearest point of interest
	 * @param poi point of interest
	 */
	final void showPoiInfo(MKPoiInfo poi) {
		
		if (poi != null) {
			
			// set pop up display location
			Projection projection = mapView.getProjection();
			
			// One Point is made lazily and reused for every projection.
			if (pixelPoint == null) {
				
				pixelPoint = new Point();
			}
			
			// Converts the place's geographic point to screen pixels in the current projection and
			// writes the result into pixelPoint.
			projection.toPixels(poi.pt, pixelPoint);
			
			// Relies on initPopup having already inflated popupView.
			TextView textView = (TextView)popupView.findViewById(R.id.tv_nearbypoi);
			textView.setText(poi.name);
        }
	}
	
	/**
	 * initialize point of interest layer
	 */
	private void initPoiOverlay() {

		Drawable marker = this.getResources().getDrawable(R.drawable.redmarker_normal);
		// Needs popupView and mapController, so initMap and initPopup must have run first.
		poiOverlay = new PoiOverlay(this, marker, mapView, popupView, mapController);
		
		mapView.getOverlays().add(poiOverlay);

	}
	
	@Override
	protected boolean isLocationDisplayed() {

		// Own location counts as shown exactly while the location layer is enabled, and onPause
		// and onResume toggle that.
		return locationOverlay.isMyLocationEnabled();
	}

	@Override
	protected boolean isRouteDisplayed() {
		
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// no-title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// initialize UI
        setContentView(R.layout.map_layout);
        
        // return button
        Button button = (Button)findViewById(R.id.btn_return);
        button.setOnClickListener(new BackClickListener(this));

        // show nearby address
        TextView textView = (TextView)findViewById(R.id.tv_mapnearbypoi);
        LocationInfo info = LocationInfo.getInstance();
        String address = info.getAddress();
        // The label is the stored address followed by a fixed suffix. A null address would appear
        // as the text null.
        textView.setText(address + "附近");
        
        initMap();
        initPopup();
        initPoiOverlay();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret = false;
		
		// The back key finishes the activity and returns true to consume the event. All other keys
		// go to the base handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			this.finish();
			ret = true;
		}
		else {
			
			ret = super.onKeyDown(keyCode, event);	
		}
		
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops the compass, location updates and the shared location service while paused.
		// onResume starts them again in the reverse order.
		locationOverlay.disableCompass();
		locationOverlay.disableMyLocation();
		
		locationService.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		locationService.start();
		
		locationOverlay.enableCompass();
		locationOverlay.enableMyLocation();
	}

}
