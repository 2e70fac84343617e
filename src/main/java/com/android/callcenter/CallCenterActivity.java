/*
 * Locates the device, turns the fix into an address, searches nearby places and shows the first of
 * them, then loads the call-center numbers for the located city into a list. Locating runs as a
 * callback chain: startLocating, then onLocation, onAddress and onPoi, each step starting the next
 * through mapLocator, while failures arrive at onStatus. The locationFixed and updateRequested
 * flags decide whether onResume and endUpdateLaunch may start locating again. Network requests set
 * requestType before startTask, and getRequestData builds the payload from it. onTaskResponse
 * parses the replies and posts ACTION_* codes to messageHandler. The screen also sends dial
 * intents, can watch an outgoing call for auto-redial, and tracks install and download broadcasts
 * for a companion package.
 */
package com.android.callcenter;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.callcenter.update.UpdateListener;
import com.android.callcenter.data.CallCenterInfo;
import com.android.callcenter.data.LocationInfo;
import com.android.callcenter.data.CallCenterDataSource;
import com.android.callcenter.location.LocationService;
import com.android.callcenter.location.LocationCallback;
import com.android.callcenter.location.AddressCallback;
import com.android.callcenter.location.PoiCallback;
import com.android.callcenter.location.StatusCallback;
import com.android.callcenter.update.ToastUtil;
import com.android.callcenter.map.CallCenterMapActivity;
import com.android.callcenter.service.CallCenterCheckUpdateService;
import com.android.callcenter.service.DriveForYouDownloadService;
import com.android.callcenter.setting.CallCenterSettingActivity;
import com.android.callcenter.setting.CallCenterSettings;
import com.android.protocol.ProtocolFormatter;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面：定位当前位置,显示附近地点与叫车热线,启动版本更新检测并对更新消息进行响应
 */
public class CallCenterActivity extends BaseAsyncNetworkTaskActivity implements 
				View.OnClickListener,UpdateListener,LocationCallback,AddressCallback,PoiCallback,StatusCallback{  
	/**
	 * 返回键按下的次数  
	 */
	private int backPressCount = 0;   //返回键按下计数
	
	/**
	 * 定位组件类的引用 
	 */
	private LocationService mapLocator = null;   //定位组件 
	/**
	 * Obtained once in onCreate through initDataManager.
	 */
	CallCenterDataSource dataManager = null;  
	
	/**
	 * While true, startLocating does nothing. It becomes true after onPoi finishes or onStatus
	 * reports a failure, and only the relocate button sets it back to false, so after the first
	 * result onResume does not locate again.
	 */
	private boolean locationFixed = false;   //位置定位是否完成
	/**
	 * Set to true after a successful result or a relocate click, and to false when onStatus
	 * handles a failure.
	 */
	private boolean relocateAllowed = true;
	/**
	 * Non-null only while a locate is in progress; stopLocating dismisses it and clears the
	 * reference.
	 */
	private ProgressDialog locatingDialog = null;  //位置定位中 
	/**
	 * 位置定位服务获取
	 */
	private void initLocator(){
		// initMap gets the map API key from resources here, in onCreate, before any locate can
		// start.
		mapLocator = LocationService.getInstance(this);
		String apiKey = getResources().getString(R.string.BDMAP_KEY);  
		mapLocator.initMap(apiKey);   
	} 
	/**
	 * The relocate button is disabled while the service runs, so it cannot start a second locate;
	 * stopLocating enables it again.
	 */
	private void startLocating(){
		if (!locationFixed) {  //如果位置没有确定好或没有进行调用
		    ((Button)findViewById(R.id.btn_relocate)).setEnabled(false);
			mapLocator.startLocating(); 
			mapLocator.start();   
			locatingDialog = ProgressDialog.show(this, "", "定位中，请稍后...");
			/**
			 * 设置定位服务提示进度条
			 */
		}  
	} 
	
	/**
	 * Can run when no locate is active, because the dialog is null-checked; it is called from
	 * onPause, onPoi and onStatus.
	 */
	private void stopLocating(){
		mapLocator.stopLocating();
		mapLocator.stop();
		if(locatingDialog != null){  
			locatingDialog.dismiss();
			locatingDialog = null;
			/**
			 * 停止显示位置定位服务进度条 
			 */
		}
		((Button)findViewById(R.id.btn_relocate)).setEnabled(true);
	}
	
	/**
	 *响应由HandleMessage发送过来的消息进行处理 
	 */
	private UpdateHandler messageHandler = new UpdateHandler(this);


	/**
	 * Created in onCreate and filled with CallCenterInfo entries; onClick casts each entry on
	 * read.
	 */
	ArrayList callCenters  = null;
	ListView callCenterListView = null;
	CallCenterAdapter callCenterAdapter = null;
	/**
	 * Holds the load most recently started by refreshCallCenters.
	 */
	PhoneLoadTask phoneLoadTask = null;
	/**
	 * City of the last load; it stays null until a load runs with a non-null city.
	 */
	private String lastCity = null;

	/**
	 * Never set back to false, so connectVersionServer sends the version query at most once per
	 * activity instance.
	 */
	private boolean connected = false;
    private void connectVersionServer(){
        if(!connected){
            // getRequestData reads requestType to pick the payload, so it is set before the task
            // starts.
            requestType = REQUEST_VERSION_SERVER;
            connected = true;
            // The server address can be overridden through the callcenter.server system property.
            startTask(System.getProperty("callcenter.server", "203.0.113.10"), 5000);
        }
    } 
    
    /**
     * Cancels only when the version query is the current request, so an update check already
     * running is left alone; connected stays true, so the query is not sent again.
     */
    private void disconnectVersionServer(){
        if(requestType == REQUEST_VERSION_SERVER){ 
            cancelTask();
            requestType = REQUEST_NONE;
        }
    }
    
    /**
     * Has no guard, so each menu check replaces requestType and starts a new task.
     */
    private void connectUpdateServer(){
        requestType = REQUEST_UPDATESERVER;
        startTask(System.getProperty("callcenter.server", "203.0.113.10"), 6000);
    }
    
    private int requestType = REQUEST_NONE;
    private static final int REQUEST_NONE = 0;    	//没有请求
    private static final int REQUEST_VERSION_SERVER = 1;
    private static final int REQUEST_UPDATESERVER = 2;
    
    /**
     * The reply type for a version query, RESPONSE_VERSIONQUERY, is one less than this request
     * type.
     */
    private static final int MESSAGE_VERSIONQUERY = 20482;
    private static final int RESPONSE_UPDATE = 1;
    private static final int RESPONSE_VERSIONQUERY = 20481;
    
	@Override
	public String getRequestData() {
		String data = null;
		int message = 0;
		JSONObject jData = null;
		try{
		    jData =  new JSONObject();
		    if(requestType == REQUEST_UPDATESERVER){
                jData.put("curvercode", ToastUtil.getVersionCode(this));
                jData.put("dbcurvercode", CallCenterSettings.getInstance(this).getDbVersionCode());
            }else if(requestType == REQUEST_VERSION_SERVER){
                message = MESSAGE_VERSIONQUERY;
                jData = new JSONObject();
                jData.put("queryvercode", 0xFFFF);
            }
		}catch(JSONException e){
		    Log.e(TAG, "OnRequestGenerate()" + e.getMessage());
		    // A JSON failure makes the method return null instead of a partial payload.
		    jData = null;
		}
		
		if(jData != null){
			data = ProtocolFormatter.formatMessage(jData,message);
			Log.i(TAG, "OnRequestGenerate()" + data);
		} 		
		return data;
	} 
 
	
	static final String TAG = "CallCenterActivity";

	@Override
	public void onTaskError(int errorCode) {
		// A toast appears only when a menu-started update check is showing its dialog; a failed
		// startup version query shows nothing here.
		super.onTaskError(errorCode);
		if(updateDialog != null){
		    updateDialog.cancel();
		    updateDialog = null;
		    ToastUtil.showToast("网络连接异常",this);
		}
	}
	

	/**
	 * The last version reported by a version query, sent with the download request in onClick; it
	 * is 0 and null until a reply arrives with a code other than -1.
	 */
	int newVersionCode = 0;
	private String newVersionName = null; 
 
	@Override
	public void onTaskResponse(int messageType, String data) {
	    // Responses with id -1 or blank data end the request as an error.
	    if(-1 == messageType || data.length() == 0 || data.trim().length() == 0 ){
	        onTaskError(messageType);
	        return;
	    }
	    try{
            // Malformed JSON throws into the catch below and ends as onTaskError with the same
            // message type.
            JSONObject object = new JSONObject(data);
            if(messageType == RESPONSE_UPDATE){
                networkError = true;
                int newApkVersionCode = 0;
                String newApkVersionName = null;
                int newDbVersionCode = 0;
                String newDbVersionName = null;
                // The dialog is closed before the keys are read, so a missing key, which throws
                // from getInt or getString, reaches onTaskError with no dialog and shows no toast.
                if(updateDialog != null){
                    updateDialog.cancel();
                    updateDialog = null;
                }
                newApkVersionCode = object.getInt("newvercode");   
                newApkVersionName = object.getString("newversion");  
                newDbVersionCode = object.getInt("dbnewvercode");
                newDbVersionName = object.getString("dbnewversion");  
                int currentVersionCode = ToastUtil.getVersionCode(this);
                int currentDbVersionCode = CallCenterSettings.getInstance(this).getDbVersionCode();
                // An app update wins over a database update. Example: app 10 against server 12,
                // and database 3 against server 5, posts only ACTION_FOUNDUPDATE_FORAPK with arg1
                // 12.
                if(newApkVersionCode > currentVersionCode){
                    Message message = messageHandler.obtainMessage();
                    message.what = ACTION_FOUNDUPDATE_FORAPK;
                    message.arg1 = newApkVersionCode;
                    message.obj = newApkVersionName;
                    messageHandler.sendMessage(message);
                }else if(newDbVersionCode > currentDbVersionCode){
                    Message message = messageHandler.obtainMessage();
                    message.what = ACTION_FOUNDUPDATE_FORDB;
                    message.arg1 = newDbVersionCode;
                    message.obj = newDbVersionName;
                    messageHandler.sendMessage(message);
                }else{
                    // The no-update toast appears only when neither the app nor the database is
                    // behind.
                    ToastUtil.showToast("未发现新版本", this);
                }
            }else if(messageType == RESPONSE_VERSIONQUERY){
                networkError = true;
                
                int versionCode = 0;
                String versionName = null;
                versionCode  = object.getInt("newvercode");   
                versionName = object.getString("newversion");  
                // A server version code of -1 skips ACTION_SHOW_DRIVEFORYOU_VERSION and leaves the
                // stored newVersionCode/newVersionName unchanged.
                if(-1 != versionCode){
                    Message message = messageHandler.obtainMessage();
                    message.what = ACTION_SHOW_DRIVEFORYOU_VERSION;
                    message.arg1 = versionCode;
                    message.obj = versionName;  
                    messageHandler.sendMessage(message);
                    newVersionCode = versionCode;
                    newVersionName = versionName;
                }  
                // The result is -1 when the package is not installed; that case is reported as
                // ACTION_DRIVEFORYOU_NOTEXIST.
                int driveForYouCode = getDriveForYouVersionCode();
                Message message = messageHandler.obtainMessage();
                if(driveForYouCode == -1){
                    message.what = ACTION_DRIVEFORYOU_NOTEXIST;
                }else if(driveForYouCode < versionCode){
                    message.what = ACTION_FOUNDUPDATE_FORDRIVEFORYOU;
                    message.arg1 = versionCode;
                    message.obj = versionName;
                }else{
                    message.what = ACTION_DRIVEFORYOU_EXIST; 
                }
                messageHandler.sendMessage(message); 
            }
		}catch(JSONException e){
		    Log.e(TAG, "OnResponseProcess()" + e.getMessage());
		    onTaskError(messageType);
		}
	} 
	
 
	@Override
	public void onLocation(Location location) {      
		LocationInfo locationInfo = LocationInfo.getInstance();
		locationInfo.setLocation(location);
		mapLocator.stopLocating();       
		mapLocator.reverseGeocode(location);
	} 
	
	@Override
	public void onAddress(MKAddrInfo addrInfo) {  
		StringBuilder builder = new StringBuilder();
		String locationAddress = builder.append(addrInfo.strAddr).append("附近").toString();
		((TextView)findViewById(R.id.tv_locationsurroud)).setText(locationAddress); 
	    String city = addrInfo.addressComponents.city;
        ((TextView)findViewById(R.id.tv_curcity)).setText(city);
		LocationInfo locationInfo = LocationInfo.getInstance();
		locationInfo.setAddressInfo(addrInfo);
		
		String[] keywords = new String[8];
		keywords[0] = "酒店";
		keywords[1] = "KTV";
		keywords[2] = "大厦";
		keywords[3] = "医院";
		keywords[4] = "商场";
		keywords[5] = "加油站";
		keywords[6] = "银行";
		keywords[7] = "小区"; 
        mapLocator.poiSearchNearBy(keywords, locationInfo.getGeoPoint() ,1000); 
	} 
	
	@Override
	public void onPoi(MKPoiResult result, int type) {
		LocationInfo locationInfo = LocationInfo.getInstance();
		locationInfo.getGeoPoint(); 
        ArrayList<PoiDistanceItem> list  = new ArrayList();
		ArrayList<MKPoiResult> multiResult = result.getMultiPoiResult();
		int allResult = multiResult.size();
		ArrayList<MKPoiInfo> poiInfos = null;
		if(allResult > 0){
		    list = new ArrayList<PoiDistanceItem>();
		} 

        for(int i = 0; i < allResult; i ++){
            poiInfos = (multiResult.get(i)).getAllPoi();
            // Pages without a POI list are skipped, so an answer with only such pages leaves the
            // list empty.
            if(poiInfos == null){
                continue; 
            }  
            int poiCount = poiInfos.size();
            PoiDistanceItem item = null;
            MKPoiInfo poiInfo = null;
            for(int ii = 0; ii < poiCount; ii ++){
                 poiInfo = poiInfos.get(ii);
                if(poiInfo == null){
                    continue;
                }
                item = new PoiDistanceItem(this,poiInfo);
                list.add(item);
            }
        } 
        // Uses the natural order PoiDistanceItem defines, so list.get(0) below is the first item
        // in that order.
        Collections.sort(list);   
        int sum = list.size();  
        // When two entries share a name, the later one in sorted order is removed, so the earlier
        // one survives; sum is refreshed after each removal to keep the bounds valid, and j steps
        // back so the entry shifted into its place is compared too.
        for(int i = 0;i < sum ;i ++ ){
        	for(int j = i +1; j < sum; j ++){
        		PoiDistanceItem itemA = list.get(i);
        		PoiDistanceItem itemB = list.get(j);
        		// Example with names A, B, A, A and i = 0: j = 2 matches and is removed, j steps
        		// back to 1, then the A shifted into index 2 matches and is removed, leaving A, B.
        		if(itemA.poiInfo.name.equals(itemB.poiInfo.name)){
        			list.remove(j--);
        			sum = list.size();
        		}
        	}
        }
        
        // An answer without places ends like a failed nearby search: the list still loads for the
        // city.
        if(list.isEmpty()){
            onStatus("查询周边位置失败", ERROR_POI, true);
            return;
        }
        // The first item's city is replaced by the geocoded city before it is stored as the
        // current place.
        PoiDistanceItem item = list.get(0);
        item.poiInfo.city = locationInfo.getCity();
        locationInfo.setPoiInfo(item.poiInfo);
        list.clear();
        String locationName = item.poiInfo.name;
        ((TextView)findViewById(R.id.tv_curlocation)).setText(locationName);
        ((Button)findViewById(R.id.btn_curlocation)).setVisibility(View.VISIBLE);
        
        ((RelativeLayout)findViewById(R.id.rt_nearbypoi)).setVisibility(View.VISIBLE); 
        ((Button)findViewById(R.id.btn_relocate)).setEnabled(true);
        
		// Reloads the call-center list only if the city changed since the last load; see
		// refreshCallCenters.
		refreshCallCenters(false);
		
		// Closes the dialog and sets locationFixed, so onResume does not locate again until the
		// relocate button is pressed.
		stopLocating();
		locationFixed = true;
		relocateAllowed = true;
		
		((Button)findViewById(R.id.btn_relocate)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Passing true forces a reload. Otherwise it loads only when the city differs from lastCity: a
	 * second call with the same city does nothing. While the city is null, lastCity stays null, so
	 * every call starts a new load.
	 */
	private void refreshCallCenters(boolean override){
        LocationInfo locationInfo = LocationInfo.getInstance();
        String city = locationInfo.getCity();
        if(override || lastCity == null || !lastCity.equals(city)){
	        lastCity = city;
	        // PhoneLoadTask gets the same callCenters list that callCenterAdapter displays and that
	        // onClick indexes by the button tag.
	        phoneLoadTask = new PhoneLoadTask(this, this,city,callCenters);
	        phoneLoadTask.execute((Object[])null); 
        } 
	} 
	
	private static final int ERROR_LOCATION = LocationService.STATUS_LOCATION_FAILED;
	private static final int ERROR_GEOCODE = LocationService.STATUS_GEOCODE_FAILED;
	private static final int ERROR_POI = LocationService.STATUS_POI_FAILED;
	private static final int ERROR_NONETWORK = 0x88000009;
	private static final int ERROR_PERMISSION = LocationService.STATUS_NO_PERMISSION;
	
	/**
	 * Acts only when restartAllowed is true. It stops locating and marks the location as fixed, so
	 * onResume does not retry by itself, and it leaves the relocate button visible and enabled so
	 * the user can retry.
	 */
	public void onStatus(String errLocation,int status, boolean restartAllowed){
		if(restartAllowed){
		    stopLocating();
		    locationFixed = true;
		    relocateAllowed = false;
		    
			Button button = (Button)findViewById(R.id.btn_relocate);
			button.setVisibility(View.VISIBLE);
			button.setEnabled(true);
			switch(status){
			// Location and geocode failures show the message as a toast.
			case ERROR_LOCATION:
				((Button)findViewById(R.id.btn_relocate)).setVisibility(View.VISIBLE);
				ToastUtil.showToast(errLocation,this);
				break;
			case ERROR_GEOCODE:
				((Button)findViewById(R.id.btn_relocate)).setVisibility(View.VISIBLE);
				ToastUtil.showToast(errLocation,this); 
 				break;
			// A POI failure, including an empty result from onPoi, shows no toast; it hides the
			// nearby panel and still loads the list for whatever city LocationInfo holds.
			case ERROR_POI:
			    ((RelativeLayout)findViewById(R.id.rt_nearbypoi)).setVisibility(View.GONE);
			    refreshCallCenters(false);
			    
				break;
			case ERROR_NONETWORK:
				ToastUtil.showToast(errLocation,this); 
				break;
			case ERROR_PERMISSION:
			    ToastUtil.showToast(errLocation,this); 
				break;
			// Any other status is ignored apart from the shared stop steps above.
			default:
				break;
			}
		}
	}

	@Override
	public void onUpdateResult(boolean isSuccess) {
		endUpdateLaunch();
	}

	@Override
	public void onDownloadStart() {
		
	} 

	@Override
	public void onDownloadResult(boolean isSuccess) { 
		endUpdateLaunch();
	}

	@Override
	public void onConnectionException(int errorType) { 
		super.onConnectionException(errorType);
	} 
	
	@Override
	public void onConnectionFailure(int errorType) { 
		super.onConnectionFailure(errorType);
	} 
	
	@Override
	public void onDownloadCancel() {
		endUpdateLaunch();
	}

	/**
	 * A download that ends in any way ends the handling of an update launch, so locating starts
	 * then.
	 */
	private void endUpdateLaunch(){
		// Only the first end clears the flag; later calls do nothing. startLocating still checks
		// locationFixed.
		if(updateRequested){
			updateRequested = false;
			startLocating();
		}
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onDownloadError() {
	} 
	 
	/**
	 * Set in onCreate when the activity starts with update extras. It keeps onResume from locating
	 * until endUpdateLaunch clears it.
	 */
	private boolean updateRequested = false;
	@Override
	public void onClick(View v) {  
		// Any click restarts the two-press exit count in onKeyDown.
		backPressCount = 0;
	    switch(v.getId()){
		case R.id.btn_callcenter:
		    // The button tag holds an index into callCenters.
		    int selectedId = (Integer)v.getTag();
            CallCenterSettings settings = CallCenterSettings.getInstance(this);
            
            // The first-dial flag is cleared before the non-cancelable dialog shows, so the prompt
            // appears at most once, and only while auto-dial is off.
            if(settings.isFirstTimeDialToCallCenter() && !settings.isAutoDial()){
                settings.setFirstTimeDialToCallCenter(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("自动重拨设置提示").setCancelable(false);
                builder.setMessage("召车热线繁忙，一次无法打通时，是否自动重拨?");
                builder.setPositiveButton("设置",new SettingsDialogListener(this));
                builder.setNegativeButton("跳过",new DialClickListener(this,selectedId));
                builder.show();
            }else{
                // The value from getCallCenterName is dialled as the tel: number.
                String phoneNumber = ((CallCenterInfo)callCenters.get(selectedId)).getCallCenterName();
                // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                startActivity(intent); 
                // Registered after the call starts; it acts only when auto-dial is on in the
                // settings.
                registerCallMonitor();
            }
			break;
		case R.id.btn_relocate:
			// Clearing locationFixed lets startLocating run, and the stored location is cleared,
			// so hasLocation no longer reports the old fix.
			locationFixed = false;
			relocateAllowed = true;
			LocationInfo.getInstance().setLocation(null);
			mapLocator = LocationService.getInstance(this);
			startLocating();  
			break;
		case R.id.btn_curlocation:
			startActivity(new Intent(this,CallCenterMapActivity.class)); 
			break;
		case R.id.btn_calldiandi:
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "4000000000"));
			startActivity(intent); 
			break;
		case R.id.btn_downloaddiandi:
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    manager.cancel(101);
		    // The extras carry the version from the last version query; before such a reply they
		    // are 0 and null.
		    Intent intentService = new Intent(this,DriveForYouDownloadService.class);
		    Bundle data = new Bundle();
		    data.putBoolean("driveforyoudownload", true);
		    data.putInt("vercode", newVersionCode);
		    data.putString("version", newVersionName);
		    intentService.putExtras(data);
            this.startService(intentService);
		    break;
		default:
			break;
		}
	}  
	
	/**
	 * Message codes posted to messageHandler; the eight values 0 through 7 each appear once.
	 */
	static final int ACTION_FOUNDUPDATE_FORAPK = 4;
	static final int ACTION_FOUNDUPDATE_FORDB = 5;
	static final int ACTION_FOUNDUPDATE_FORCALLCENTER = 6;  
	static final int ACTION_FOUNDUPDATE_FORCALLCENTERDB = 7;
	static final int ACTION_FOUNDUPDATE_FORDRIVEFORYOU = 2;
	static final int ACTION_SHOW_DRIVEFORYOU_VERSION = 3;
	static final int ACTION_DRIVEFORYOU_NOTEXIST = 1;
	static final int ACTION_DRIVEFORYOU_EXIST = 0;
	/**
	 * Returns the installed versionCode of that package, or -1 when it is not installed, which the
	 * lookup reports by throwing NameNotFoundException.
	 */
	final int getDriveForYouVersionCode(){
		int verCode = -1;
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.android.e_life", 0);
			verCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "CheckDriveForYouExist() " + e.getMessage());
		}
		return verCode;
	}
	
    final void startUpdateCheckService(){
    	startService(new Intent(this,CallCenterCheckUpdateService.class));
    }
    
	/**
	 * These flags keep registration and removal paired, because unregistering a receiver that is
	 * not registered throws IllegalArgumentException.
	 */
	private boolean downloadReceiverRegistered = false;
	private boolean packageReceiverRegistered = false;
	/**
	 * Taken from the download button in onCreate, before any other code here changes it.
	 */
	Drawable defaultButtonBackground = null; //默认的按钮背景
	private void registerDownloadReceiver(){
		if(!downloadReceiverRegistered){
			downloadReceiverRegistered = true;
			IntentFilter filter = new IntentFilter();
			// The three download broadcasts go to downloadReceiver.
			filter.addAction("com.android.callcenter.CallCenterActivity.DRIVEFORYOU_DOWNLOADSTART");
			filter.addAction("com.android.callcenter.CallCenterActivity.DRIVEFORYOU_DOWNLOADINGPHASE");
			filter.addAction("com.android.callcenter.CallCenterActivity.DRIVEFORYOU_DOWNLOADSTOP");
			registerReceiver(downloadReceiver, filter);
		}
	}
	
	private void unregisterDownloadReceiver(){
		if(downloadReceiverRegistered){
			unregisterReceiver(downloadReceiver);
			downloadReceiverRegistered = false;
		}
	}
	
	private void registerPackageReceiver(){
		if(!packageReceiverRegistered){
			packageReceiverRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			// Package add and remove broadcasts carry a package: data URI, and the filter matches
			// them only with this scheme added.
			filter.addDataScheme("package");
			registerReceiver(packageReceiver, filter);
		}
	}
	
	private void unregisterPackageReceiver(){
		if(packageReceiverRegistered){
			unregisterReceiver(packageReceiver);
			packageReceiverRegistered = false;
		}
	} 
    
	/**
	 * Both receivers are built with this activity when it is constructed and are registered in
	 * onCreate.
	 */
	private BroadcastReceiver downloadReceiver = new DownloadProgressReceiver(this);
	
	private BroadcastReceiver packageReceiver = new PackageChangeReceiver(this);
	
	/**
	 * Adds the stop-auto-dial overlay as a separate TYPE_PRIORITY_PHONE window through the
	 * application's WindowManager, so it can show over the call screen. The view is kept in
	 * floatingView so hideFloatingView can remove it.
	 */
	private void showFloatingView(){
	    floatingView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.desktopview_layout, null);
		((Button)floatingView.findViewById(R.id.btn_stopautodial)).setOnClickListener(new ActionClickListener(this));
		WindowManager manager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	    
	    params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
	    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    params.y = -120;

	    manager.addView(floatingView, params);
	}
	
	/**
	 * The null check lets this run twice without removing a view that is already gone.
	 */
	private void hideFloatingView(){
	    if(floatingView != null){
	        WindowManager manager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	        manager.removeView(floatingView);
	        floatingView = null;
	    }
	}
	    
	private View floatingView = null;
	private PhoneCallReceiver callStateReceiver = null;
	/**
	 * Does nothing when auto-dial is off; otherwise it passes the configured redial count to
	 * PhoneCallReceiver, which listens for call-state changes and new outgoing calls.
	 */
	private void registerCallMonitor(){
	    CallCenterSettings settings = CallCenterSettings.getInstance(this);
        boolean autoDial = settings.isAutoDial();
        int autoDialNum = settings.getAutoDialNum();
        if(autoDial){
            // The receiver and the floating view are created together, and unregisterCallMonitor
            // removes both together, first those of an earlier dial.
            unregisterCallMonitor();
            callStateReceiver = new PhoneCallReceiver(this, autoDialNum);
            IntentFilter filter = new IntentFilter();
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
            registerReceiver(callStateReceiver, filter);
            showFloatingView();
        }
	}
	/**
	 * Also called from onDestroy; the null check lets it run when no call monitor is registered.
	 */
	final void unregisterCallMonitor(){
        if(callStateReceiver != null){
            unregisterReceiver(callStateReceiver);
            callStateReceiver = null;
            hideFloatingView();
        }
	}
	/**
	 * TelecomManager.endCall throws SecurityException without the call-control permission; that
	 * exception is caught and printed, and the call stays up.
	 */
	final void endCurrentCall(){
		  TelecomManager telecomManager = (TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);
		   
		    try {
				telecomManager.endCall();
			} catch (SecurityException e) {
				e.printStackTrace();
			} 
	}
	
    
    /**
     * Non-null only while a menu-started update check runs; onTaskError and the update reply
     * branch cancel and clear it.
     */
    private ProgressDialog updateDialog = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		((TextView)findViewById(R.id.tv_locationsurroud)).setText("...");
		((TextView)findViewById(R.id.tv_curcity)).setText("");
		((TextView)findViewById(R.id.tv_curlocation)).setText("...");
		Button relocateButton = ((Button)findViewById(R.id.btn_relocate));
		// The relocate and current-place buttons stay hidden until a locate succeeds or fails.
		relocateButton.setVisibility(View.INVISIBLE);
		relocateButton.setOnClickListener(this);
		
		Button curLocationButton = ((Button)findViewById(R.id.btn_curlocation));
		curLocationButton.setVisibility(View.INVISIBLE);
		curLocationButton.setOnClickListener(this);  
		
		((RelativeLayout)findViewById(R.id.rt_nearbypoi)).setVisibility(View.GONE); 
		((LinearLayout)findViewById(R.id.lt_loadingstatus)).setVisibility(View.INVISIBLE);
		((LinearLayout)findViewById(R.id.lt_errorstatus)).setVisibility(View.INVISIBLE); 
		
		Button callDiandiButton = ((Button)findViewById(R.id.btn_calldiandi));
		callDiandiButton.setOnClickListener(this);
		
		Button downloadDiandiButton = ((Button)findViewById(R.id.btn_downloaddiandi));
		downloadDiandiButton.setText(R.string.s_download);
		downloadDiandiButton.setOnClickListener(this);
		defaultButtonBackground = downloadDiandiButton.getBackground();
		
		LinearLayout downloadingBar = ((LinearLayout)findViewById(R.id.lt_diandidownload));
		ProgressBar downloadProgress = ((ProgressBar)downloadingBar.findViewById(R.id.pb_downloading));
		downloadProgress.setVisibility(View.INVISIBLE);
		
		TextView downloadingPhase = ((TextView)downloadingBar.findViewById(R.id.tv_downloadingphase));
		downloadingPhase.setVisibility(View.INVISIBLE);

		downloadingBar.setVisibility(View.GONE);
		
		// This list is shared by callCenterAdapter, PhoneLoadTask and onClick, so it must not be
		// replaced after this point.
		callCenters = new ArrayList<CallCenterInfo>();
		callCenterListView = (ListView)findViewById(R.id.lv_callcenter);
		callCenterListView.setVisibility(View.INVISIBLE);
		callCenterAdapter = new CallCenterAdapter(this,this,callCenters);
		callCenterListView.setAdapter(callCenterAdapter);
		
		// Logs how long the data source and the locator take to set up.
		long start = System.currentTimeMillis();
		
		initDataManager();   
		
		long stop = System.currentTimeMillis();
		
        Log.i("CallCenterActivity", "onCreate() time cost : " + (stop - start));
        
        start = stop;
        initLocator(); 
        
        stop = System.currentTimeMillis();
        Log.i("CallCenterActivity", "onCreate() time cost : " + (stop - start));
		
		// Both receivers are removed in onDestroy.
		registerPackageReceiver();   
		registerDownloadReceiver();
		
		// The version query is sent on each creation, before the update extras are read.
		connectVersionServer(); 
		
		Bundle data = getIntent().getExtras();
		
		// On an update launch, the stored address is shown right away and updateRequested keeps
		// onResume from locating. An app update takes precedence over a database update, and these
		// launches post the FORCALLCENTER codes instead of the FORAPK and FORDB codes that the
		// menu check posts.
		if(data != null && data.containsKey("update") && data.getBoolean("update")){
			LocationInfo locationInfo = LocationInfo.getInstance(); 
			if(locationInfo.hasLocation()){
	            StringBuilder builder = new StringBuilder();
	            String locationAddress = builder.append(locationInfo.getAddress()).append("附近").toString();
	            ((TextView)findViewById(R.id.tv_locationsurroud)).setText(locationAddress); 
	            String city = locationInfo.getCity();
	            ((TextView)findViewById(R.id.tv_curcity)).setText(city);
	        }
			boolean foundapkUpdate = data.getBoolean("newapk");
			boolean foundDbUpdate = data.getBoolean("newdb");
			if(foundapkUpdate){
				updateRequested = true;
				int versionCode = data.getInt("vercode");
				String versionName = data.getString("version");
				Message message = messageHandler.obtainMessage();
				message.what = ACTION_FOUNDUPDATE_FORCALLCENTER;
				message.arg1 = versionCode;
				message.obj = versionName;  
				messageHandler.sendMessage(message);
			}else if(foundDbUpdate){
				updateRequested = true;
				int versionCode = data.getInt("dbvercode");
				String versionName = data.getString("dbversion");
				Message message = messageHandler.obtainMessage();
				message.what = ACTION_FOUNDUPDATE_FORCALLCENTERDB;
				message.arg1 = versionCode;
				message.obj = versionName;  
				messageHandler.sendMessage(message);				
			}
		}
	}
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;     
	}  


	@Override  
	protected void onDestroy() {
		
		unregisterDownloadReceiver(); 
		unregisterPackageReceiver(); 
		unregisterCallMonitor();
        mapLocator.destroy();  
		super.onDestroy();
		Log.i("CallCenterActivity", "onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
		    backPressCount ++;
		    if(backPressCount < 2){
		        ToastUtil.showToast("再按一次退出点滴召车", this);
		    }else{
                finish();
		    }
		    return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle data = intent.getExtras();   
		
		if(data == null){
			Log.i(TAG, "onNewIntent extraData is null");
			return;
		}else if(data.containsKey("update") && data.getBoolean("update")){
			boolean foundapkUpdate = data.getBoolean("newapk");
			boolean foundDbUpdate = data.getBoolean("newdb");
			if(foundapkUpdate){
				int versionCode = data.getInt("vercode");
				String versionName = data.getString("version");
				Message message = messageHandler.obtainMessage();
				message.what = ACTION_FOUNDUPDATE_FORCALLCENTER;
				message.arg1 = versionCode;
				message.obj = versionName;  
				messageHandler.sendMessage(message);
			}else if(foundDbUpdate){
				int versionCode = data.getInt("dbvercode");
				String versionName = data.getString("dbversion");
				Message message = messageHandler.obtainMessage();
				message.what = ACTION_FOUNDUPDATE_FORCALLCENTERDB;
				message.arg1 = versionCode;
				message.obj = versionName;  
				messageHandler.sendMessage(message);				
			}
		} 
	}
	

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  
    	boolean handled = true;
        backPressCount = 0;
    	switch (item.getItemId()) {    
        case R.id.menu_setting:
        	Intent intent = new Intent(this,CallCenterSettingActivity.class);
    		this.startActivity(intent);
            break;   
        case R.id.menu_feebback:
        	Log.i(TAG, "menu_feebback");
        	startActivity(new Intent(this,CallCenterFeedbackActivity.class));
            break; 
        case R.id.menu_checkupdate:
        	Log.i(TAG, "menu_checkupdate");
        	// The version query is cancelled first so the update reply is the one handled. The
        	// dialog shows before connecting, because onTaskError and the reply branch look for
        	// it.
        	disconnectVersionServer();
        	updateDialog = ProgressDialog.show(this, "", "检测更新中,请稍后...");
        	connectUpdateServer();
            break;	  
        case R.id.menu_about:
        	Log.i(TAG, "menu_about");
        	startActivity(new Intent(this,CallCenterAboutActivity.class));
            break;	  
        case R.id.menu_recommended:
        	Intent sendIntent= new Intent(Intent.ACTION_SEND); 
        	sendIntent.setType("text/plain"); 
        	sendIntent.putExtra(Intent.EXTRA_SUBJECT, "推荐给好友");
        	String content = "推荐您使用点滴召车anroid客户端，出行打车真方便!详情请见 http://taxiapp.example";
        	sendIntent.putExtra(Intent.EXTRA_TEXT, content); 
        	startActivity(Intent.createChooser(sendIntent, "推荐 点滴召车"));
        	break;
        case R.id.menu_exit:
        	finish();
        	break;
        default:
            handled =  super.onOptionsItemSelected(item);
        }
        return handled;
        
    } 
    
	/**
	 * The data source is fetched here once and kept in dataManager.
	 */
	private void initDataManager(){
		dataManager = CallCenterDataSource.getInstance(this);
	}
	
	@Override
	protected void onPause() {
		// Stopping here closes the dialog and the service. locationFixed is unchanged, so a locate
		// that did not finish restarts in onResume.
		super.onPause();
		long start = System.currentTimeMillis();
		stopLocating();
		long current = System.currentTimeMillis();
		Log.i("CallCenterActivity", "onPause() time cost : " + (current - start));
	}
	
	@Override
	protected void onResume() {  
		super.onResume();
	    // Skipped while an update launch is being handled, so the update prompt is not covered by
	    // the locating dialog; endUpdateLaunch starts locating when its download ends.
	    if(!updateRequested){
			long start = System.currentTimeMillis();
			startLocating();
			long current = System.currentTimeMillis();
			Log.i("CallCenterActivity", "onResume() time cost : " + (current - start));
	    }
	}

}
