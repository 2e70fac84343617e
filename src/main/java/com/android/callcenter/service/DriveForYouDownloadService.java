/*
 * Downloads the companion app through UpdateTool with a progress notification, and reports the
 * download's start, progress and end to CallCenterActivity by broadcast. Each start passes its
 * intent to handleIntent. The download begins only if the extras carry the driveforyoudownload
 * key, and the version code and name are read from them. The service stops itself when the
 * download ends or is cancelled, or when the key is missing.
 */
package com.android.callcenter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.callcenter.CallCenterActivity;
import com.android.callcenter.CallCenterApplication;
import com.android.callcenter.R;
import com.android.callcenter.update.UpdateListener;
import com.android.callcenter.update.UpdateTool;

/**
 * service used to download DriveForYou application
 * 
 *
 */
public class DriveForYouDownloadService extends Service implements UpdateListener {

	private void handleIntent(Intent intent) {
		
		Bundle bundle = intent.getExtras();
		
		// Without extras or the driveforyoudownload key, the service stops at once.
		if (bundle != null && bundle.containsKey("driveforyoudownload")) {
			
			int vercode = bundle.getInt("vercode");
			String version = bundle.getString("version");
			
			CallCenterApplication application = (CallCenterApplication)getApplication();
			// The download URL is built from the callcenter.server system property, with a fixed
			// default, on port 5050. The file is saved as e_life.apk in the application's download
			// directory, using the application's update option.
			UpdateTool updateTool = UpdateTool.getInstance(this, "点滴代驾",
					"http://" + System.getProperty("callcenter.server", "203.0.113.62") + ":5050/SoftwareUpdator/servlet/E_lifeUpdatorServlet",
					vercode,
					version,
					application.getDownloadDirectory(),
					"e_life.apk", 
					0, 
					application.getUpdateOption());
			
			updateTool.setUpdateListener(this);
			// The notification uses this icon and opens CallCenterActivity.
			updateTool.startUpdateWithNotification(R.drawable.n_dirveforyou, CallCenterActivity.class);
		}
		else {
			this.stopSelf();
		}
	}

	/**
	 * Sends the stop broadcast and stops the service whether or not the update succeeded.
	 */
	@Override
	public void onUpdateResult(boolean isSuccess) {
		
		// notify the activity that the download has stopped
		Intent it = new Intent();
        it.setAction("com.android.callcenter.CallCenterActivity.DRIVEFORYOU_DOWNLOADSTOP");
        this.sendBroadcast(it);
        
        this.stopSelf();
	}
	
	@Override
	public void onDownloadResult(boolean isSuccess) {
	}
	
	@Override
	public void onDownloadStart() {
		
		Intent it = new Intent();
        it.setAction("com.android.callcenter.CallCenterActivity.DRIVEFORYOU_DOWNLOADSTART");
        this.sendBroadcast(it);
	}

	@Override
	public void onDownloadCancel() {
		// Uses the same stop action as onUpdateResult, so receivers see a cancel and a finished
		// update alike.
		Intent it = new Intent();
        it.setAction("com.android.callcenter.CallCenterActivity.DRIVEFORYOU_DOWNLOADSTOP");
        this.sendBroadcast(it);
		
		this.stopSelf();
	}

	@Override
	public void onProgress(int percentage) {

		Intent it = new Intent();
        it.setAction("com.android.callcenter.CallCenterActivity.DRIVEFORYOU_DOWNLOADINGPHASE");
        // The progress percentage travels in the phase extra.
        it.putExtra("phase", percentage);
        this.sendBroadcast(it);

	}
	
	@Override
	public void onDownloadError() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i("DriveForYouDownloadService", "onCreate...");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.i("DriveForYouDownloadService", "onDestroy...");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		super.onStart(intent, startId);
		
		Log.i("DriveForYouDownloadService", "onStart...");
		
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i("DriveForYouDownloadService", "onStartCommand...");
		
		handleIntent(intent);
		
		return START_NOT_STICKY;
	}

}
