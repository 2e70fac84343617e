/*
 * Checks in the background whether a newer app or data file exists, and posts a notification that
 * offers the download. Each start calls requestUpdate, which starts the base network task.
 * buildRequest supplies the current app and data versions. onResponse compares the server's
 * versions with them, posts the notification, and then tells CheckUpdateHandler through message 0
 * that the reply was handled.
 */
package com.android.callcenter.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.callcenter.CallCenterActivity;
import com.android.callcenter.R;
import com.android.callcenter.setting.CallCenterSettings;
import com.android.callcenter.update.ToastUtil;
import com.android.protocol.ProtocolFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * service used to check update in background
 * 
 *
 */
public class CallCenterCheckUpdateService extends BaseAsyncNetworkTaskService {

	/**
	 * handler notified after an update response has been processed
	 */
	private Handler updateHandler = new CheckUpdateHandler(this);

	private void requestUpdate(Intent intent) {
		
		// start task, which will connect to update server and query for update information
		String host = System.getProperty("callcenter.server", "203.0.113.62");
		int port = 6000;
		
		// The host comes from the callcenter.server system property, with a fixed default.
		// startTask ignores the call while an earlier check is still running.
		startTask(host, port);
	}
	
	@Override
	public void onStatusChanged(int status) {
	}
	
	@Override
	public void onResponse(int type, String response) {
		
		// Failed replies (type -1) and empty or blank text are ignored, and no message reaches
		// updateHandler.
		if (-1 == type || response.length() == 0
			|| response.trim().length() == 0)
			return ;
		
		try {
			
			JSONObject obj = new JSONObject(response);
			
			// Only type 1 replies carry update information. Other types are parsed and then
			// dropped.
			if (type == 1) {
				
				responseReceived = true;
				
				// parse update information from server response
				int newVersionCode = obj.getInt("newvercode");
				String newVersion = obj.getString("newversion");
				int newDbVersionCode = obj.getInt("dbnewvercode");
				String newDbVersion = obj.getString("dbnewversion");
				int version = ToastUtil.getVersionCode(this);
				int dbversion = CallCenterSettings.getInstance(this).getDbVersionCode();
				
				// A notification is posted when either server version is newer than the local one.
				if (newVersionCode > version || newDbVersionCode > dbversion) {
					
					boolean apkUpdated = false;
					boolean dbUpdated = false;
					
					int icon = R.drawable.n_callcenter;
					CharSequence tickerText = null;
					CharSequence contentTitle = null;
					
					CharSequence contentText = "点击下载更新，体验更优质的服务";
					
					long when = System.currentTimeMillis();
					NotificationManager notificationManager =
				    	(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					
					Notification notification = null;
					
					// The app update wins when both are newer. For example, with local app version
					// 5 and data version 3, a reply of 6 and 4 sets only newapk to true, and the
					// text names the new app version.
					if (newVersionCode > version) {
						
						apkUpdated = true;
						
						tickerText = "点滴召车有新版本V" + newVersion + "可下载";
						notification = new Notification(icon, tickerText, when);
						contentTitle = "点滴召车提示:有新版本V" + newVersion + "可下载";
					}
					else if (newDbVersionCode > dbversion) {
						
						dbUpdated = true;
						
						StringBuilder builder = new StringBuilder();
						builder.append("点滴召车有新版数据文件").append(newDbVersion).append("可下载");
						
						tickerText = builder.toString();
						notification = new Notification(icon, tickerText, when);
						
						contentTitle = "点滴召车提示:有新版数据文件" + newDbVersion + "可下载";
					}

			        // Tapping the notification removes it.
			        notification.flags = Notification.FLAG_AUTO_CANCEL;
			       
			        // The extras carry both flags and both server versions to CallCenterActivity,
			        // which opens when the notification is tapped.
			        Intent it = new Intent(this, CallCenterActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("update", true);
					bundle.putBoolean("newapk", apkUpdated);
					bundle.putInt("vercode", newVersionCode);
					bundle.putString("version", newVersion);
					bundle.putBoolean("newdb", dbUpdated);
					bundle.putInt("dbvercode", newDbVersionCode);
					bundle.putString("dbversion", newDbVersion);
					
					it.putExtras(bundle);
					
			        // FLAG_UPDATE_CURRENT with request code 0 keeps a single pending intent and
			        // replaces its extras on each new check.
			        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
			
			        notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
			
			        // A fixed id means a later notification replaces the previous one instead of
			        // stacking.
			        int newMessageId = 100;
			        notificationManager.notify(newMessageId, notification);
				}
				else {
					Log.i("CallCenterCheckUpdateService", "未发现新版本");
				}
				
				// Sent whether or not an update was found, but only for type 1 replies that parsed
				// fully.
				Message updateMessage = updateHandler.obtainMessage();
				updateMessage.what = 0;
				
				updateHandler.sendMessage(updateMessage);
			}
		}
		catch (JSONException exception) {
			// A JSON parse failure or a missing field is logged, and no message is sent.
			Log.e("CallCenterCheckUpdateService", "OnResponseProcess()" + exception.getMessage());
		}
	}
	
	/**
	 * build the request to be send to the server
	 */
	@Override
	public String buildRequest() {
		
		String request = null;
		JSONObject object = null;
		
		try {
			// generate network request data used to obtain update file
			object = new JSONObject();
			
			// The request sends the installed app version and the local data version, the second
			// under the key dbnewvercode. A failure here makes buildRequest return null.
			object.put("curvercode", ToastUtil.getVersionCode(this));
			object.put("dbnewvercode", CallCenterSettings.getInstance(this).getDbVersionCode());
		}
		catch (JSONException exception) {
			Log.e("CallCenterCheckUpdateService", "OnRequestGenerate " + exception.getMessage());
			object = null;
		}
		
		if (object != null) {
			// The JSON is wrapped as protocol message type 0.
			request = ProtocolFormatter.formatMessage(object, 0);
			Log.i("CallCenterCheckUpdateService", "OnRequestGenerate()" + request);
		}
		
		return request;
	}
	
	/**
	 * display request progress change
	 * @param percentage percentage of the completion
	 */
	@Override
	public void onProgressChanged(int percentage) {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		Log.i("CallCenterCheckUpdateService", "onDestroy()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		Log.i("CallCenterCheckUpdateService", "onStart()");
		
		// Both start callbacks call requestUpdate, and the null check in startTask keeps this to
		// one running task.
		requestUpdate(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.i("CallCenterCheckUpdateService", "onStartCommand()");
		
		requestUpdate(intent);
		
		return START_NOT_STICKY;
	}

}
