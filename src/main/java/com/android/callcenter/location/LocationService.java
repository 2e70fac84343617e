package com.android.callcenter.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.callcenter.update.ToastUtil;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.VersionInfo;

/**
 * Façade for location-related functions.  This is a singleton
 * instance, so call <code>getInstance(...)</code> to obtain it.
 *
 */
public class LocationService {

    /**
     * Tag shared by every listener class in this package for logging.
     */
    static final String TAG = "LocationService";

    // Request types; also reported as the status code while a request is in progress
    static final int LOCATION = 0x80000000;
    /**
     * Request types are also sent as arg1 of the timeout message and matched in LocationHandler,
     * so each must stay distinct.
     */
    static final int REVERSEGEOCODE = 0x80000001;
    static final int POIMULTISEARCHNEARBY = 0x80000002;
    static final int GETPOIINFO = 0x80000003;

    // Status codes reported to a StatusCallback
    public static final int STATUS_LOCATION_FAILED = 0x88000000;
    /**
     * Status codes sit in the 0x88000000 range and request types in the 0x80000000 range. A
     * StatusCallback can therefore tell a "request started" report from a result by the code
     * alone.
     */
    public static final int STATUS_LOCATION_OK = 0x88000001;
    public static final int STATUS_GEOCODE_FAILED = 0x88000002;
    public static final int STATUS_GEOCODE_OK = 0x88000003;
    public static final int STATUS_POI_FAILED = 0x88000004;
    public static final int STATUS_POI_OK = 0x88000005;
    public static final int STATUS_POI_INFO_FAILED = 0x88000007;
    public static final int STATUS_NO_PERMISSION = 0x88000010;

    /**
     * Single shared instance, created and updated only under the getInstance lock.
     */
    private static LocationService instance = null;

    /**
     * Receives a callback only if it implements the matching callback interface. Replaced on each
     * getInstance call.
     */
    Context context = null;

    private boolean mapInitialized = false;
    private boolean searchInitialized = false;
    private boolean locating = false;

    private BMapManager mapManager = null;

    private MKGeneralListener generalListener = null;

    private MKLocationManager locationManager = null;

    private LocationListener gpsListener = null;
    private LocationListener networkListener = null;

    private MKSearch search = null;

    private MKSearchListener searchListener = null;

    /**
     * Each done flag is cleared when its request starts and set when a result or an immediate
     * failure arrives. The timeout handler reports failure only while the flag is still false.
     */
    boolean locationSucceeded = false;

    boolean addressResolved = false;

    boolean poiSearchDone = false;

    boolean infoQueryDone = false;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread. The first
     * getInstance call must therefore run on a thread that has a Looper, and timeouts are
     * delivered there.
     */
    private Handler handler = new LocationHandler(this);

    //////////////////////////////////////////////////////////////////////////////////////////////

	private LocationService(Context context) {
		this.context = context;
	}

    /**
     * Returns the instance of this service, creating it on the first
     * call.
     * @param context  The context that receives the callbacks it implements.
     *  On later calls it replaces the previous context.
     */
	public synchronized static LocationService getInstance(Context context) {
		if (instance == null) {
            instance = new LocationService(context);
		} else {
			// Only the callback target changes here. A map manager already built by initMap keeps
			// the context it was created with.
			instance.context = context;
		}
		return instance;
	}

    /**
     * Convert an Android <code>Location</code> object
     * to a Baidu <code>GeoPoint</code> object.
     */
	public static GeoPoint toGeoPoint(Location location) {
		if (location == null) return null;
		// Degrees are scaled to microdegrees and truncated toward zero, e.g. 39.915 becomes
		// 39915000.
		return new GeoPoint((int)(location.getLatitude() * 1e6),
							(int)(location.getLongitude() * 1e6));
	}

	/**
     * Compute the distance between two points, in meters.
     */
	public static float distance(GeoPoint p1, GeoPoint p2) {
		// Compares references; two distinct objects with equal coordinates are caught below, where
		// the central angle is 0.
		if (p1 == null || p2 == null || p1 == p2) return 0;
		float lat1 = (float)(p1.getLatitudeE6() / 1E6);
		float lon1 = (float)(p1.getLongitudeE6() / 1E6);
		float lat2 = (float)(p2.getLatitudeE6() / 1E6);
		float lon2 = (float)(p2.getLongitudeE6() / 1E6);
		// Degrees-to-radians factor, pi/180 to five decimal places.
		double rad = 0.017453;
		double dLon = (lon1 - lon2) * rad;
		double meanLat = (lat1 + lat2) / 2.0 * rad;
		// meridian radius of curvature at the mean latitude
		double M = 6.335151566466321E06 / Math.pow(1.0 - 0.006739496742337 * Math.pow(Math.sin(meanLat), 2.0), 1.5);
		// prime vertical radius of curvature at the mean latitude
		double N = 6.378137E06 / Math.sqrt(1.0 - Math.sin(meanLat) * Math.sin(meanLat) * 0.006739496742337);
		// haversine term
		double r = Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.pow(Math.sin(dLon / 2.0), 2.0) + Math.pow(Math.sin((lat1 - lat2) * rad / 2.0), 2.0);
		// central angle
		double p = Math.asin(Math.sqrt(r)) * 2.0;
		// The azimuth below divides by sin(p), which is 0 for the same point.
		if (p == 0) return 0;
		// azimuth
		double A = Math.asin(Math.sin(dLon) * Math.cos(lat2 * rad) * 1.0 / Math.sin(p));
		// Central angle times the ellipsoid radius along azimuth A. For points at latitude 0 and 1
		// on the same meridian, A is 0 and this reduces to p * M, about 0.017453 * 6335155, or
		// roughly 110567 m.
		double distance = p * (M * N / (Math.pow(Math.cos(A), 2.0) * N + M * Math.pow(Math.sin(A), 2.0)));
		return Math.abs((float) distance);
	}

	/**
     * Cancel any timeout handling associated with a request
     */
    final void cancelTimeout() {
        // What 3 is the only timeout message, so this cancels every pending timeout, not just the
        // caller's.
        handler.removeMessages(3);
    }

    /**
     * Schedule a timeout handler for a particular request
     */
    private void scheduleTimeout(int requestType) {
        // Fires after 30 s. arg1 tells LocationHandler which done flag to check.
        Message msg = handler.obtainMessage();
        msg.what = 3;
        msg.arg1 = requestType;
        handler.sendMessageDelayed(msg, 30000);
    }
  
    //////////////////////////////////////////////////////////////////////////////////////////////
    // CALLBACK NOTIFICATIONS

    /**
     * Provide address details to the client
     * @param addressInfo
     */
    void notifyAddress(MKAddrInfo addressInfo) {
        if (context instanceof AddressCallback) {
            ((AddressCallback)context).onAddress(addressInfo);
        }
    }

    /**
     * Provide POI information to the client
     * @param res
     * @param type
     */
	void notifyPoiResult(MKPoiResult res,int type) {
		Log.i(TAG, "=========RaiseOnGetPoiResultListener  AAA============");
		Log.i(TAG, "========mContext = " + context + "============");
		if(context instanceof PoiCallback){
			 Log.i(TAG, "=========RaiseOnGetPoiResultListener   BBB============");
			((PoiCallback)context).onPoi(res,type);
		}
	}
	
    /**
     * Notify the client of status changes
     * @param reason
     * @param errorCode
     * @param error
     */
    void notifyStatus(String reason, int errorCode, boolean error) {
		// Error reports also show a SIM toast when there is no SIM or its state is unknown. With
		// no StatusCallback context, nothing is shown at all.
		if (context instanceof StatusCallback) {
            if (error) {
    			if (!ToastUtil.isSimInserted(context)) {
    				ToastUtil.showToast("无SIM卡，请插入SIM卡", context);
    			} else if (!ToastUtil.isSimStateKnown(context)) {
    				ToastUtil.showToast("SIM卡状态未知，请检查SIM卡", context);
    			}
            }
			((StatusCallback)context).onStatus(reason, errorCode, error);
		}
	}

    /**
     * Provide LOCATION details to the client
     * @param location
     */
    final void notifyLocation(Location location) {
        if (context instanceof LocationCallback) {
            ((LocationCallback)context).onLocation(location);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Global initialization

    private boolean initSearch() {
        // Search needs the map manager, so it only works after a successful initMap.
        if (!mapInitialized) return false;
        //创建搜索对象
        searchListener = new SearchResultListener(this);
        search = new MKSearch();
        return search.init(mapManager, searchListener);
    }

	public boolean isInitialized(){
		return mapInitialized;
	}

    /**
     * Initialize Baidu mapping.
     *
     * @param key Baidu API key
     * @return
     *   <code>true</code> if the service was initialized successfully,
     *   or has already been initialized
     */
	public boolean initMap(String key) {
		// Returns early after success. A failed init leaves the flag false, so it can be retried
		// with another key.
		if (mapInitialized) return true;
		if (key == null) return false;
        Log.i(TAG,"Baidu API version = " + VersionInfo.getApiVersion());
		mapManager = new BMapManager(context);
		generalListener = new GeneralListener(this);
		// locationManager is set only on success; the locating methods return early while it is
		// null.
		mapInitialized = mapManager.init(key, generalListener);
		if(mapInitialized) {
            locationManager = mapManager.getLocationManager();
            // If this fails, poiSearchNearBy and reverseGeocode return false without doing
            // anything.
            searchInitialized = initSearch();
		} else {
            locationManager = null;
		}
		return mapInitialized;
	}

    /**
     * Return the map manager
     */
	public BMapManager getMapManager() {
		return mapManager;
	}

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Calls down to mapping functions

	/**
     * Initiate a POI search.
     *
     * @param key Search text
     * @param loc Location for "Near by" criteria
     * @param radius Search radius passed to the Baidu search
     * @return <code>true</code> if the request was made, otherwise <code>false</code>
     */
	public boolean poiSearchNearBy(String[] key, GeoPoint loc, int radius) {
        // The flag is cleared and the timeout scheduled before the request, so an immediate
        // failure can cancel both. A zero return means the request was accepted and the result
        // comes through SearchResultListener.
        if(!searchInitialized || key == null || loc == null) return false;
        Log.i(TAG,"=========PoiMultiSearchNearBy================");
        poiSearchDone = false;
        notifyStatus("查询周边位置...", POIMULTISEARCHNEARBY, false);
        scheduleTimeout(POIMULTISEARCHNEARBY);
        if (search.poiMultiSearchNearBy(key, loc, radius) != 0) {
            Log.e(TAG,"PoiMultiSearchNearBy  failed!");
            poiSearchDone = true;
            cancelTimeout();
            notifyStatus("查询周边位置失败", STATUS_POI_FAILED, true);
            return false;
        }
        Log.i(TAG,"================PoiMultiSearchNearBy  finished============");
        return true;   
	}

	/**
     * Initiate a geocode request for a given location.  Geocode means
     * to translate a geo point to a physical address or place name.
     *
     * @param location Location
     * @return <code>true</code> if the request was made, otherwise <code>false</code>
     */
	public boolean reverseGeocode(Location location) {
        if(!searchInitialized || location == null) return false;
        // Same order as poiSearchNearBy: clear the flag, schedule the timeout, then send the
        // request.
        addressResolved = false;
        notifyStatus("获取当前位置...", REVERSEGEOCODE, false);
        scheduleTimeout(REVERSEGEOCODE);
        if (search.reverseGeocode(toGeoPoint(location)) != 0) {
            Log.e(TAG,"ReverseGeocode  failed!");
            addressResolved = true;
            cancelTimeout();
            notifyStatus("获取当前位置失败", STATUS_GEOCODE_FAILED, true);
            return false;
        }
		return true;
	}

	/**
     * Start map processing.
     *
     * @return
     *   <code>false</code> if the service was not initialized or the call failed
     */
	public boolean start() {
		if (!mapInitialized) return false;
		return mapManager.start();
	}

	/**
     * Stop map processing.  Use with care!
     *
     * @return
     *   <code>false</code> if the service was not initialized or the call failed
     */
	public boolean stop() {
		if (!mapInitialized) return false;
        // Drops pending timeouts so none fires after the manager stops.
        handler.removeMessages(3);
		return mapManager.stop();
	}

	/**
     * Destroy map services.  Use with care!
     */
	public void destroy(){
		// Locating stops first, so its listeners go and a later startLocating starts afresh.
		stopLocating();
		// Does nothing when there is no manager. Clearing mapInitialized and searchInitialized
		// lets a later initMap build a new manager and search.
		if(mapManager != null){
			mapManager.destroy();
			mapManager=null;
            mapInitialized = false;
            searchInitialized = false;
		}
	}

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Location listener registration

	/**
     * Initiate location attempt
     */
	public void startLocating(){
		// locating is set even when no provider was enabled, so further calls do nothing until
		// stopLocating.
		if(locating) return;
		if(!mapInitialized) return;
        if (locationManager == null) return;
		boolean ok = false;
		// provider 0: GPS
		if (locationManager.enableProvider(0)){
			ok = true;
			// Both providers share one locationSucceeded flag and one timeout; the first fix from
			// either ends the wait.
			gpsListener = new LocationChangeListener(this);
			Log.i(TAG,"==mGpsLocationListener = " + gpsListener);
			locationManager.requestLocationUpdates(gpsListener);
		}
		// provider 1: network
		if (locationManager.enableProvider(1)){
			ok = true;
			networkListener = new LocationChangeListener(this);
			Log.i(TAG,"==mNetworkLocationListener = " + networkListener);
			locationManager.requestLocationUpdates(networkListener);
		}
        // The timeout and the "locating" status are issued only if at least one provider was
        // enabled.
        if (ok) {
            locationSucceeded = false;
            scheduleTimeout(LOCATION);
            notifyStatus("定位中...", LOCATION, false);
        }
        locating = true;
	}

	/**
     * Stop location attempts
     *
     */
	public void stopLocating(){
		if (!locating) return;
		if (!mapInitialized) return;
        if (locationManager == null) return;
		if (gpsListener != null) {
			Log.i(TAG,"UnRegisterLocationListener mGpsLocationListener = " + gpsListener);
			locationManager.removeUpdates(gpsListener);
			gpsListener = null;
		}
		if (networkListener != null) {
			Log.i(TAG,"UnRegisterLocationListener mNetworkLocationListener = " + networkListener);
			locationManager.removeUpdates(networkListener);
			networkListener = null;
		}
        locating = false;
     }
}
